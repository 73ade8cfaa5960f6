/*
 * Receives ApiResponse results for MainActivity and applies them to its web view, its preferences
 * and the update flow. The action code given at construction picks the behavior. Action 3 pushes
 * badge data into the page. Every other code treats the response as app configuration, stores it
 * and may open the update page. registerDevice ignores the code and always registers the device.
 * Code 1 answers whether the page may not be pulled to refresh, and code 2 reloads it.
 */
package app.web;

import android.view.View;

import ir.valrodex.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import widget.PullRefreshLayout;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MainCallback implements PullRefreshLayout.OnChildScrollUpCallback, PullRefreshLayout.OnRefreshListener, Function1<Object, Object> {
    public final int action;
    public final MainActivity activity;

    public MainCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * The argument must be an ApiResponse, or the cast fails; both branches return Unit.
     */
    @Override
    public Object invoke(Object obj) {
        MainActivity activity = this.activity;
        try {
            switch (this.action) {
                case 3:
                    {
                        ApiResponse response = (ApiResponse) obj;
                        Intrinsics.checkNotNullParameter(response, "r");
                        JSONObject body = response.body;
                        if ((body != null) && (response.code == 200)) {
                            // The response JSON is spliced into the script as text. The leading
                            // window.valrodexBadges&& check makes the call do nothing when the page
                            // has not defined that function.
                            activity.getWebView()
                                    .evaluateJavascript(
                                            "window.valrodexBadges&&window.valrodexBadges(" + body + ")", null);
                        }
                        return Unit.INSTANCE;
                    }
                default:
                    {
                        ApiResponse response = (ApiResponse) obj;
                        Intrinsics.checkNotNullParameter(response, "r");
                        JSONObject body;
                        JSONObject app;
                        body = response.body;
                        // Nothing is stored unless the body has an "app" object.
                        if ((body != null) && ((app = body.optJSONObject("app")) != null)) {
                            // The top-level tagline and site are copied into the app object before
                            // it is saved; absent keys become empty strings.
                            app.put("tagline", body.optString("tagline"))
                                    .put("site", body.optString("site"));
                            // The saved "config" string replaces any earlier one.
                            AppPrefs.getPrefs(activity)
                                    .edit()
                                    .putString("config", app.toString())
                                    .apply();
                            String requiredMin = app.optString("min");
                            String requiredLatest = app.optString("latest");
                            Intrinsics.checkNotNull(requiredMin);
                            // The minimum version takes priority. When ApiClient.isNewerVersion
                            // accepts it, the update page is forced and the latest-version check
                            // is skipped.
                            if (!StringsKt.isBlank(requiredMin)
                                    && ApiClient.isNewerVersion(requiredMin)) {
                                activity.forcedUpdate = true;
                                activity.showPage("update");
                            } else {
                                Intrinsics.checkNotNull(requiredLatest);
                                // The optional prompt needs all of these: a latest version that
                                // isNewerVersion accepts, more than 86,400,000 ms (24 hours) since
                                // the last prompt, and no page already showing. With no stored
                                // time the default 0 makes the gap huge, so the first check
                                // passes. A prompt at time T blocks further prompts until T +
                                // 86,400,001.
                                if (!StringsKt.isBlank(requiredLatest)
                                        && ApiClient.isNewerVersion(requiredLatest)
                                        && System.currentTimeMillis()
                                                        - AppPrefs.getPrefs(activity)
                                                                .getLong("update_prompt", 0L)
                                                > 86_400_000
                                        && activity.currentPage == null) {
                                    // The prompt time is saved before the page is shown, so
                                    // another config response within 24 hours does not prompt
                                    // again.
                                    AppPrefs.getPrefs(activity)
                                            .edit()
                                            .putLong("update_prompt", System.currentTimeMillis())
                                            .apply();
                                    activity.showPage("update");
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public void registerDevice() {
        MainActivity activity = this.activity;
        // Action 0 and every other code take the same path.
        switch (this.action) {
            case 0:
                {
                    ApiClient.registerDevice(activity);
                    return;
                }
            default:
                {
                    ApiClient.registerDevice(activity);
                    return;
                }
        }
    }

    /**
     * Code 1: the child counts as scrolled, so a pull does not refresh, while the page disallows it
     * (WebBridge.ptr) or the web view is below its top.
     */
    @Override
    public boolean canChildScrollUp(PullRefreshLayout parent, View child) {
        return !this.activity.pullToRefreshAllowed || this.activity.getWebView().getScrollY() > 0;
    }

    /** Code 2: a pull reloads the page. */
    @Override
    public void onRefresh() {
        this.activity.getWebView().reload();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
