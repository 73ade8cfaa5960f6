/*
 * Gets the push token from the push service and keeps it where AppPrefs.getFcmToken reads it, then
 * calls the callback, which registers the device with the server; a null callback only refreshes
 * the token.
 */
package push;

import android.content.Context;

import app.web.AppPrefs;
import app.web.MainCallback;
import pushservice.PushStandIn;

public final class PushRegistrar {
    public static void register(Context ctx, MainCallback callback) {
        AppPrefs.getPrefs(ctx).edit().putString("fcm_token", PushStandIn.getToken(ctx)).apply();
        if (callback != null) {
            callback.registerDevice();
        }
    }
}
