/*
 * Handles the two notification action broadcasts, mark-read and inline reply, and moves their
 * network work off the main thread. The mark-read branch cancels the shown notification and clears
 * the stored per-conversation entry. It then builds a JSON body from the conversation and notice
 * ids and hands it to a BackgroundTask on ApiClient.executor. The reply branch reads the typed
 * text from the remote-input results and passes it, with the intent's extras, to a ReplySender.
 * Both branches call goAsync first so the broadcast stays open while the executor runs.
 */
package ir.valrodex.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import tasks.BackgroundTask;

import app.web.ApiClient;
import app.web.AppPrefs;
import app.web.ReplySender;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            // The application context is used for everything below because the work passed to the
            // executor can outlive this receiver's context.
            Context appCtx = context.getApplicationContext();
            String action = intent.getAction();
            if (action != null) {
                // Each hash case is confirmed with equals, so an unrelated action whose hash
                // collides returns without doing anything; a null action falls straight through.
                switch (action.hashCode()) {
                    case -1587658797:
                        if (!action.equals("ir.valrodex.app.READ")) {
                            return;
                        }
                        int nid = intent.getIntExtra("valrodex_nid", 0);
                        // An id of 0 means the extra was missing (it is the getIntExtra default),
                        // so no cancel is tried.
                        if (nid != 0) {
                            Intrinsics.checkNotNull(appCtx);
                            new NotificationManagerCompat(appCtx).mNotificationManager.cancel(null, nid);
                        }
                        // Only the keys whose extras are present go into the body: "conv",
                        // "notice", both, or neither, in which case an empty object is still sent.
                        JSONObject body = new JSONObject();
                        String conv = intent.getStringExtra("valrodex_conv");
                        if (conv != null) {
                            Long convId = StringsKt.toLongOrNull(conv);
                            // An id that is not a number is sent as 0 rather than
                            // dropped, so the key is still present; for example "12a" becomes
                            // "conv": 0.
                            body.put("conv", convId != null ? convId.longValue() : 0L);
                            Intrinsics.checkNotNull(appCtx);
                            // The preference key uses the raw extra string, not the parsed number,
                            // so it is removed even when parsing failed.
                            AppPrefs.getPrefs(appCtx).edit().remove("conv_".concat(conv)).apply();
                        }
                        String notice = intent.getStringExtra("valrodex_notice");
                        if (notice != null) {
                            Long noticeId = StringsKt.toLongOrNull(notice);
                            body.put("notice", noticeId != null ? noticeId.longValue() : 0L);
                        }
                        // goAsync must come before the executor call so the process is kept alive;
                        // the PendingResult travels with the task.
                        PendingResult pendingResult = goAsync();
                        ApiClient.executor.execute(new BackgroundTask(appCtx, body, pendingResult, 2));
                        return;
                    case -1972767699:
                        if (!action.equals("ir.valrodex.app.REPLY")) {
                            return;
                        }
                        String replyConv = intent.getStringExtra("valrodex_conv");
                        // Without a conversation there is nowhere to send the reply, so the
                        // broadcast ends here.
                        if (replyConv == null) {
                            return;
                        }
                        Bundle results = RemoteInput.getResultsFromIntent(intent);
                        // Each null step gives "", so missing results, a missing "reply_text" key
                        // or text that is only whitespace after trimming all end in the early
                        // return below.
                        CharSequence charSequence = results != null ? results.getCharSequence("reply_text") : null;
                        String raw = charSequence != null ? charSequence.toString() : null;
                        String trimmed = raw != null ? StringsKt.trim(raw).toString() : null;
                        String reply = trimmed != null ? trimmed : "";
                        if (reply.length() == 0) {
                            return;
                        }
                        String sub = intent.getStringExtra("sub");
                        // Missing "sub" and "letter" extras become empty strings; "valrodex_url"
                        // alone is passed on as it is and may be null.
                        if (sub == null) {
                            sub = "";
                        }
                        String letterExtra = intent.getStringExtra("letter");
                        String letter = letterExtra != null ? letterExtra : "";
                        String url = intent.getStringExtra("valrodex_url");
                        PendingResult replyResult = goAsync();
                        ApiClient.executor.execute(new ReplySender(appCtx, replyConv, reply, sub, letter, url, replyResult));
                        return;
                    default:
                        return;
                }
            }
        } catch (Throwable th) {
            // Every failure, including checked JSON exceptions from put, is rethrown unchanged
            // through the generic helper and is not wrapped.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
