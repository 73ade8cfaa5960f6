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
    @Override
    public void onMessageReceived(Map<String, String> data) {
        Notifier.INSTANCE.handleNotification(this, data);
    }

    @Override
    public void onNewToken(String token) {
        AppPrefs.getPrefs(this).edit().putString("fcm_token", token).apply();
        ApiClient.registerDevice(this);
    }
}
