/*
 * Runs one backend request off the calling thread and hands the ApiResponse to an optional
 * callback. The stored path, payload and json go to ApiClient.request in the same slots where
 * ReplySender passes the method, endpoint and body.
 */
package app.web;

import android.content.Context;

import tasks.HideViewAction;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class PostRequest implements Runnable {
    public final Context context;
    public final String path;
    public final String payload;
    public final JSONObject json;
    public final Function1<Object, Object> callback;

    public PostRequest(Context context, String path, String payload, JSONObject json, Function1<Object, Object> callback) {
        this.context = context;
        this.path = path;
        this.payload = payload;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ExecutorService executorService = ApiClient.executor;
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        ApiResponse response = ApiClient.request(context, this.path, this.payload, this.json);
        Function1<Object, Object> callback = this.callback;
        if (callback != null) {
            // The callback is not called here; it is wrapped in a HideViewAction and posted
            // through ApiClient.mainHandler.
            ApiClient.mainHandler.post(new HideViewAction(callback, response, 7));
        }
    }
}
