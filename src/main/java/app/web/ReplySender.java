/*
 * Sends a reply text for one conversation on behalf of a broadcast and reports the outcome as a
 * chat notification. run builds a JSON body from the conversation id and text and posts it to
 * "/app/reply". On HTTP 200 it stores the reply in the local conversation history and then
 * refreshes the notification. Any other code refreshes the notification with an error text
 * instead. The broadcast's pending result is finished at the end of every run.
 */
package app.web;

import android.content.Context;

import ir.valrodex.app.ActionReceiver;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ReplySender implements Runnable {
    public final Context context;
    public final String conversationId;
    public final String body;
    public final String sender;
    public final String kind;
    public final String tag;
    public final android.content.BroadcastReceiver.PendingResult pendingResult;

    public ReplySender(Context context, String conversationId, String body, String sender, String kind, String tag, android.content.BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.conversationId = conversationId;
        this.body = body;
        this.sender = sender;
        this.kind = kind;
        this.tag = tag;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        final Context context = this.context;
        final String conversationId = this.conversationId;
        final String sender = this.sender;
        final String kind = this.kind;
        final String tag = this.tag;
        final android.content.BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        int defaultId = ActionReceiver.INIT;
        try {
            String body = this.body;
            ExecutorService executorService = ApiClient.executor;
            Intrinsics.checkNotNull(context);
            // A conversation id that is not a number is sent as 0 in "conv".
            Long conv = StringsKt.toLongOrNull(conversationId);
            JSONObject body2 = new JSONObject()
                    .put("conv", conv != null ? conv.longValue() : 0L)
                    .put("body", body);
            ApiResponse res = ApiClient.request(context, "POST", "/app/reply", body2);
            boolean success = res.code == 200;
            // Only a 200 response writes the reply into local history, under the fixed
            // local-sender label and stamped with the time the response arrived.
            if (success) {
                AppPrefs appPrefs = AppPrefs.instance;
                long time = System.currentTimeMillis();
                String body3 = this.body;
                AppPrefs.appendConversationMessage(context, conversationId, "شما", body3, time, true);
            }
            boolean success2 = res.code == 200;
            if (success2) {
                Notifier helper = Notifier.instance;
                // On success the notification gets a null error text.
                helper.showChatNotification(context, conversationId, sender, kind, tag, true, false, null);
            } else {
                JSONObject body4 = res.body;
                // A missing body and a missing "message" key both end as an empty string, since
                // optString returns "" for absent keys.
                String msg = body4 != null ? body4.optString("message") : null;
                String msg2 = msg != null ? msg : "";
                // When that text is blank, a fixed Persian prompt is shown instead of the
                // server's message.
                String msg3 = StringsKt.isBlank(msg2) ? "پاسخ فرستاده نشد؛ اپ را باز کنید." : msg2;
                String body5 = msg3;
                Notifier helper2 = Notifier.instance;
                helper2.showChatNotification(context, conversationId, sender, kind, tag, true, false, body5);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        } finally {
            // This runs even when building the JSON or the request throws, so the broadcast is
            // always released.
            pendingResult.finish();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
