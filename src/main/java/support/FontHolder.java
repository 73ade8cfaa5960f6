/*
 * Push helpers for the local pages: refreshFirebase registers with the push service again (the
 * promo toggle), isFirebaseActive tells whether the push service is there. coerceIn clamps a value
 * into a range, as Kotlin's ranges do.
 */
package support;

import android.content.Context;

import app.web.MainCallback;
import kotlin.ranges.RangesKt;
import push.PushRegistrar;
import pushservice.PushStandIn;

public final class FontHolder {
    public static void refreshFirebase(Context ctx, MainCallback callback) {
        PushRegistrar.register(ctx, callback);
    }

    public static boolean isFirebaseActive(Context ctx) {
        return PushStandIn.isAvailable(ctx);
    }

    public static int coerceIn(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
