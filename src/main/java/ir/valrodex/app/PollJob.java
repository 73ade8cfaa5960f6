/*
 * Polls the server inbox in the background and passes each returned item to Notifier as
 * a flat map of strings. onStartJob skips the run when MainActivity.current is set. Otherwise it
 * posts the work to ApiClient.executor and returns true to keep the job open. pollInbox also
 * stores a server-given interval under "poll". It fills in missing "cat" and, for chat items,
 * "sender" fields before each notification is handled.
 */
package ir.valrodex.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.BackgroundTask;

import app.web.ApiClient;
import app.web.AppPrefs;
import app.web.Notifier;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class PollJob extends JobService {
    public static void pollInbox(Context ctx) {
        // A response without a parsed body, such as a failed request, ends the poll without touching any state.
        JSONObject b = ApiClient.request(ctx, "GET", "/app/inbox", null).body;
        if (b == null) {
            return;
        }
        int minutes = b.optInt("poll", 0);
        // Only a positive "poll" value is stored, after clamping it to 15 to 180;
        // a missing or zero value keeps whatever was stored before.
        if (minutes > 0) {
            AppPrefs.getPrefs(ctx).edit().putInt("poll", RangesKt.coerceIn(minutes, 15, 180)).apply();
        }
        JSONArray items = b.optJSONArray("items");
        if (items == null) {
            return;
        }
        int n = items.length();
        // Entries that are not JSON objects are skipped. Every value is read with optString, so
        // nested values reach the helper as their string form.
        for (int i = 0; i < n; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                HashMap<String, String> m = new HashMap<>();
                Iterator<String> it = item.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    m.put(key, item.optString(key));
                }
                CharSequence cat = m.get("cat");
                if (cat == null || StringsKt.isBlank(cat)) {
                    // A blank or missing category becomes "chat" when "group" is "chat", otherwise
                    // "account".
                    m.put("cat", Intrinsics.areEqual(m.get("group"), "chat") ? "chat" : "account");
                }
                if (Intrinsics.areEqual(m.get("cat"), "chat")) {
                    CharSequence sender = m.get("sender");
                    if (sender == null || StringsKt.isBlank(sender)) {
                        String title = m.get("title");
                        if (title == null) {
                            title = "";
                        }
                        // The sender is the part of the title before the first " — ". For example,
                        // "Support — New reply" gives "Support", and a title with no dash is used
                        // whole.
                        int dash = StringsKt.indexOf(title, " \u2014 ", 0, false);
                        if (dash != -1) {
                            title = title.substring(0, dash);
                            Intrinsics.checkNotNullExpressionValue(title, "substring(...)");
                        }
                        m.put("sender", title);
                    }
                }
                Notifier.INSTANCE.handleNotification(ctx, m);
            }
        }
    }

    @Override
    public final boolean onStartJob(final JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        if (MainActivity.current != null) {
            // Returning false ends the job at once with no poll while an activity instance is
            // registered as current.
            return false;
        }
        final Context ctx = getApplicationContext();
        // Returning true keeps the job open while the BackgroundTask runs on the executor with
        // this service, the context and the params.
        ApiClient.executor.execute(new BackgroundTask(this, ctx, params, 5));
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Returning true asks JobScheduler to reschedule the job when the system stops it early.
        return true;
    }

}
