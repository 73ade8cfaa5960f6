/*
 * Push helpers for the local pages: refreshFirebase registers with the push service again (the
 * promo toggle), isFirebaseActive tells whether the push service is there.
 */
package support;

import android.content.Context;

import app.web.MainCallback;
import push.PushRegistrar;
import pushservice.PushStandIn;

public final class FontHolder {
    public static void refreshFirebase(Context ctx, MainCallback callback) {
        PushRegistrar.register(ctx, callback);
    }

    public static boolean isFirebaseActive(Context ctx) {
        return PushStandIn.isAvailable(ctx);
    }
}
