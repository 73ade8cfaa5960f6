/*
 * Runs one step for the app's callers, the action code picking the branch. Code 2 posts a
 * mark-read body to the server and then finishes the broadcast's PendingResult. Code 3 calls the
 * local page's hook named by the string, with the JSON argument if there is one. Code 4 hands a
 * notification payload to the site page; the page answers "true" when it showed it, and
 * VibrateOnMessage then gives the feedback. Code 5 polls the inbox for PollJob, finishes the job
 * and lets the schedule follow a new interval.
 */
package tasks;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

import app.web.ApiClient;
import app.web.VibrateOnMessage;
import boot.AppInit;
import ir.valrodex.app.MainActivity;
import ir.valrodex.app.PollJob;

public final class BackgroundTask implements Runnable {
    public final int action;
    public final Object target;
    public final Object argument;
    public final Object extra;

    public BackgroundTask(Object target, Object argument, Object extra, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (action) {
            case 2: {
                try {
                    ApiClient.request((Context) target, "POST", "/app/read", (JSONObject) argument);
                } finally {
                    ((BroadcastReceiver.PendingResult) extra).finish();
                }
                return;
            }
            case 3: {
                WebView page = ((MainActivity) target).pageView;
                if (page != null) {
                    String hook = "window." + argument;
                    page.evaluateJavascript(hook + "&&" + hook + "(" + (extra != null ? extra : "") + ")", null);
                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) target;
                activity.getWebView().evaluateJavascript(
                        "(function(){try{return !!(window.valrodexNotify&&window.valrodexNotify(" + argument + "))}catch(e){return false}})()",
                        new VibrateOnMessage(activity, (String) extra));
                return;
            }
            default: {
                Context ctx = (Context) argument;
                try {
                    PollJob.pollInbox(ctx);
                } finally {
                    ((JobService) target).jobFinished((JobParameters) extra, false);
                }
                AppInit.init(ctx);
                return;
            }
        }
    }
}
