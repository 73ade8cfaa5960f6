/*
 * Sends a reply text for one conversation on behalf of a broadcast and reports the outcome as a
 * chat notification. run builds a JSON body from the conversation id and text and posts it to
 * "/app/reply". On HTTP 200 it stores the reply in the local conversation history and then
 * refreshes the notification. Any other code refreshes the notification with an error text
 * instead. The broadcast's pending result is finished at the end of every run.
 */
package app.web;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ReplySender implements Runnable {
    public final Context context;
    public final String conversationId;
    public final String body;
    public final String sub;
    public final String letter;
    public final String url;
    public final android.content.BroadcastReceiver.PendingResult pendingResult;

    public ReplySender(Context context, String conversationId, String body, String sub, String letter, String url, android.content.BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.conversationId = conversationId;
        this.body = body;
        this.sub = sub;
        this.letter = letter;
        this.url = url;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        final Context context = this.context;
        final String conversationId = this.conversationId;
        final String sub = this.sub;
        final String letter = this.letter;
        final String url = this.url;
        final android.content.BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        try {
            String body = this.body;
            Intrinsics.checkNotNull(context);
            // A conversation id that is not a number is sent as 0 in "conv".
            Long conv = StringsKt.toLongOrNull(conversationId);
            JSONObject request = new JSONObject()
                    .put("conv", conv != null ? conv.longValue() : 0L)
                    .put("body", body);
            ApiResponse res = ApiClient.request(context, "POST", "/app/reply", request);
            boolean success = res.code == 200;
            // Only a 200 response writes the reply into local history, under the fixed
            // local-sender label and stamped with the time the response arrived.
            if (success) {
                long time = System.currentTimeMillis();
                AppPrefs.appendConversationMessage(context, conversationId, "شما", body, time, true);
            }
            if (success) {
                // On success the notification gets a null error text.
                Notifier.INSTANCE.showChatNotification(context, conversationId, sub, letter, url, true, false, null);
            } else {
                JSONObject answer = res.body;
                // A missing body and a missing "message" key both end as an empty string, since
                // optString returns "" for absent keys.
                String msg = answer != null ? answer.optString("message") : "";
                // When that text is blank, a fixed Persian prompt is shown instead of the
                // server's message.
                String error = StringsKt.isBlank(msg) ? "پاسخ فرستاده نشد؛ اپ را باز کنید." : msg;
                Notifier.INSTANCE.showChatNotification(context, conversationId, sub, letter, url, true, false, error);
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
