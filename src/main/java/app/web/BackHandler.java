/*
 * Decides what the back key does once the page has answered. The string "1" means the page handled
 * it. Otherwise the web view goes back in its history, or, with no history left, a second press
 * within two seconds closes the activity.
 */
package app.web;

import android.webkit.ValueCallback;
import android.widget.Toast;

import ir.valrodex.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class BackHandler implements ValueCallback {
    public final MainActivity activity;

    public BackHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        MainActivity activity = this.activity;
        if (!Intrinsics.areEqual(obj, "1")) {
            if (activity.getWebView().canGoBack()) {
                activity.getWebView().goBack();
                return;
            }
            long now = System.currentTimeMillis();
            // For example, a first press at 10,000 ms stores the time and shows a hint. A second
            // press at 11,500 ms comes 1,500 ms later, under 2,000, so the activity finishes.
            if (now - activity.lastEventTime < 2000) {
                activity.finish();
            } else {
                activity.lastEventTime = now;
                Toast.makeText(
                                activity,
                                "برای خروج، دوباره «برگشت» را بزنید.",
                                Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
