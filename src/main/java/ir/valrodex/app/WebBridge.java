/*
 * The site page's bridge, added to the main web view as "ValrodexNative" and called by the script
 * PageViewClient injects. share opens the share chooser for the page's title, text and url. ptr
 * tells whether the page may be pulled to refresh. recent keeps the ads the user viewed for the
 * offline page, newest first, ten at most, each url once.
 */
package ir.valrodex.app;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.web.AppPrefs;

public final class WebBridge {
    private final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void share(String json) throws JSONException {
        JSONObject d = new JSONObject(json);
        String title = d.optString("title");
        String text = (d.optString("text") + " " + d.optString("url")).trim();
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text);
        activity.tryStartActivity(Intent.createChooser(send, title));
    }

    @JavascriptInterface
    public final void ptr(boolean allowed) {
        activity.pullToRefreshAllowed = allowed;
    }

    @JavascriptInterface
    public final void recent(String url, String title, String image, String price) throws JSONException {
        synchronized (AppPrefs.INSTANCE) {
            JSONArray old = AppPrefs.getRecent(activity);
            JSONArray list = new JSONArray().put(new JSONObject()
                    .put("url", url).put("title", title).put("image", image).put("price", price));
            for (int i = 0; i < old.length() && list.length() < 10; i++) {
                JSONObject item = old.optJSONObject(i);
                if (item != null && !url.equals(item.optString("url"))) {
                    list.put(item);
                }
            }
            AppPrefs.getPrefs(activity).edit().putString("recent", list.toString()).apply();
        }
    }
}
