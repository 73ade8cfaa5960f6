/*
 * On startup, on API 26 and above, registers one notification channel group named after the app
 * and one channel per entry in Notifier.categoryLabels. Each channel's importance,
 * sound, lights and badge come from its category key. It then calls AppInit.init. Channels are
 * made before AppInit runs, so they exist before anything it starts.
 */
package ir.valrodex.app;

import channels.ChannelFactory;

import boot.AppInit;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

import app.web.AppPrefs;
import app.web.ChannelGroups;
import app.web.Notifier;

public final class App extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // Channel groups and channels only exist on API 26 and above; older devices skip straight
        // to the shared initialisation below.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                ChannelFactory.requireOreo();
                String groupName = getString(R.string.app_name);
                NotificationChannelGroup group = ChannelGroups.createChannelGroup(groupName);
                manager.createNotificationChannelGroup(group);

                // The default sound URI and the audio attributes are built once outside the loop
                // and shared by every channel that gets sound.
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // Map keys are used directly as channel ids, so a category key can never be
                // renamed without leaving its old channel registered on devices that already have
                // it.
                for (Map.Entry<String, String> entry : Notifier.categoryLabels.entrySet()) {
                    String id = entry.getKey();
                    String label = entry.getValue();

                    // "quiet" and "promo" get low, "chat" gets high and any other key gets default.
                    // The check below uses default as the cut-off, so only the last two groups get
                    // sound.
                    int importance;
                    if (id.equals("quiet")) {
                        importance = NotificationManager.IMPORTANCE_LOW;
                    } else if (id.equals("promo")) {
                        importance = NotificationManager.IMPORTANCE_LOW;
                    } else if (id.equals("chat")) {
                        importance = NotificationManager.IMPORTANCE_HIGH;
                    } else {
                        importance = NotificationManager.IMPORTANCE_DEFAULT;
                    }

                    ChannelFactory.prepareChannels();
                    NotificationChannel channel = ChannelFactory.createChannel(id, label, importance);
                    ChannelFactory.applyDefaults(channel);
                    // For example, "chat" (high) gets the shared sound and applyHighPriority, while
                    // "promo" (low) gets applyLowPriority and applyMinimal and no sound.
                    if (importance >= NotificationManager.IMPORTANCE_DEFAULT) {
                        channel.setSound(soundUri, audioAttributes);
                        ChannelFactory.applyHighPriority(channel);
                    } else {
                        ChannelFactory.applyLowPriority(channel);
                        ChannelFactory.applyMinimal(channel);
                    }
                    // Lights are switched on only for "chat", but every channel is given the brand
                    // colour. Badges are turned off only for "promo".
                    channel.enableLights(id.equals("chat"));
                    channel.setLightColor(AppPrefs.getBrandColor(this));
                    channel.setShowBadge(!id.equals("promo"));
                    manager.createNotificationChannel(channel);
                }
            }
        }

        AppInit.init(this);
    }
}
