/*
 * Runs one backend request off the calling thread and hands the ApiResponse to an optional
 * callback. The stored method, path and json go to ApiClient.request as they are.
 */
package app.web;

import android.content.Context;

import tasks.HideViewAction;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class PostRequest implements Runnable {
    public final Context context;
    public final String method;
    public final String path;
    public final JSONObject json;
    public final Function1<Object, Object> callback;

    public PostRequest(Context context, String method, String path, JSONObject json, Function1<Object, Object> callback) {
        this.context = context;
        this.method = method;
        this.path = path;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        ApiResponse response = ApiClient.request(context, this.method, this.path, this.json);
        Function1<Object, Object> callback = this.callback;
        if (callback != null) {
            // The callback is not called here; it is wrapped in a HideViewAction and posted
            // through ApiClient.mainHandler.
            ApiClient.mainHandler.post(new HideViewAction(callback, response, 7));
        }
    }
}
