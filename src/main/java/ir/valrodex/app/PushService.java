/*
 * Receives the push service's messages: each data map goes to Notifier.handleNotification, and a
 * new token is stored and the device registered with it.
 */
package ir.valrodex.app;

import java.util.Map;

import app.web.ApiClient;
import app.web.AppPrefs;
import app.web.Notifier;
import pushservice.MessagingService;

public final class PushService extends MessagingService {
    public static final int INIT;

    static {
        INIT = 0;
    }

    @Override
    public void onMessageReceived(Map<String, String> data) {
        Notifier.instance.handleNotification(this, data);
    }

    @Override
    public void onNewToken(String token) {
        AppPrefs.getPrefs(this).edit().putString("fcm_token", token).apply();
        ApiClient.registerDevice(this);
    }
}
