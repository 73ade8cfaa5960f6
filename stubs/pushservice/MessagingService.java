/*
 * Stand-in for the push service's receiving service (Firebase Cloud Messaging is not served): the
 * app's PushService extends it. Each intent that PushStandIn sends it carries a new token or a
 * data message, handed on off the main thread, one at a time and in arrival order, as a push service
 * does.
 */
package pushservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MessagingService extends Service {
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor();

    public abstract void onMessageReceived(Map<String, String> data);

    public abstract void onNewToken(String token);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent == null ? null : intent.getStringExtra(PushStandIn.EXTRA_TOKEN);
        Bundle bundle = intent == null ? null : intent.getBundleExtra(PushStandIn.EXTRA_DATA);
        DELIVERY.execute(() -> {
            if (token != null) {
                onNewToken(token);
            }
            if (bundle != null) {
                Map<String, String> data = new HashMap<>();
                for (String key : bundle.keySet()) {
                    data.put(key, bundle.getString(key));
                }
                onMessageReceived(data);
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
