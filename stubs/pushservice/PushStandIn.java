/*
 * Stand-in for the push service (Firebase Cloud Messaging is not served): hands this install a
 * token, made once and kept, and delivers data messages and new tokens to the app's service that
 * answers ACTION, as the push service would when a message arrives.
 */
package pushservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PushStandIn {
    public static final String ACTION = "pushservice.MESSAGE";
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_DATA = "data";

    private static ComponentName service(Context ctx) {
        List<ResolveInfo> found = ctx.getPackageManager()
                .queryIntentServices(new Intent(ACTION).setPackage(ctx.getPackageName()), 0);
        return found.isEmpty() ? null
                : new ComponentName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name);
    }

    public static boolean isAvailable(Context ctx) {
        return service(ctx) != null;
    }

    public static synchronized String getToken(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
        String token = p.getString(EXTRA_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString(EXTRA_TOKEN, token).apply();
        }
        return token;
    }

    /** Replaces the token, as the push service does now and then, and tells the app's service. */
    public static synchronized void renewToken(Context ctx) {
        ctx.getSharedPreferences("pushservice", Context.MODE_PRIVATE).edit().remove(EXTRA_TOKEN).apply();
        ctx.startService(new Intent(ACTION).setComponent(service(ctx)).putExtra(EXTRA_TOKEN, getToken(ctx)));
    }

    public static void deliver(Context ctx, Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        ctx.startService(new Intent(ACTION).setComponent(service(ctx)).putExtra(EXTRA_DATA, bundle));
    }
}
