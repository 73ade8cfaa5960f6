/*
 * On startup, on API 26 and above, registers one notification channel group named after the app
 * and one channel per entry in Notifier.categoryLabels. Each channel's importance,
 * sound, lights and badge come from its category key. It then initialises PollJob's class and
 * calls AppInit.init. Channels are made before AppInit runs, so they exist before anything it
 * starts.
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

        Notifier notificationHelper = Notifier.instance;
        // Channel groups and channels only exist on API 26 and above; older devices skip straight
        // to the shared initialisation below.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager =
                (NotificationManager) getSystemService(NotificationManager.class);
            if (manager != null) {
                ChannelFactory.requireOreo();
                String groupName = getString(R.string.app_name);
                NotificationChannelGroup group = ChannelGroups.createChannelGroup(groupName);
                manager.createNotificationChannelGroup(group);

                // The default sound URI and the audio attributes are built once outside the loop
                // and shared by every channel that gets sound.
                Uri soundUri = RingtoneManager.getDefaultUri(2);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(5)
                        .setContentType(4)
                        .build();

                // Map keys are used directly as channel ids, so a category key can never be
                // renamed without leaving its old channel registered on devices that already have
                // it.
                for (Map.Entry<String, String> entry : Notifier.categoryLabels.entrySet()) {
                    String catKey = entry.getKey();
                    String label = entry.getValue();

                    String id = catKey;
                    // "quiet" and "promo" get 2, "chat" gets 4 and any other key gets 3. The check
                    // below uses 3 as the cut-off, so only the last two groups get sound.
                    int importance;
                    if (id.equals("quiet")) {
                        importance = 2;
                    } else if (id.equals("promo")) {
                        importance = 2;
                    } else if (id.equals("chat")) {
                        importance = 4;
                    } else {
                        importance = 3;
                    }

                    ChannelFactory.prepareChannels();
                    NotificationChannel channel = ChannelFactory.createChannel(id, label, importance);
                    ChannelFactory.applyDefaults(channel);
                    // For example, "chat" (4) gets the shared sound and applyHighPriority, while
                    // "promo" (2) gets applyLowPriority and applyMinimal and no sound.
                    if (importance >= 3) {
                        channel.setSound(soundUri, audioAttributes);
                        ChannelFactory.applyHighPriority(channel);
                    } else {
                        ChannelFactory.applyLowPriority(channel);
                        ChannelFactory.applyMinimal(channel);
                    }
                    // Lights are switched on only for "chat", but every channel is given the brand
                    // colour. Badges are turned off only for "promo".
                    channel.enableLights(id.equals("chat"));
                    AppPrefs appPrefs = AppPrefs.instance;
                    channel.setLightColor(AppPrefs.getBrandColor(this));
                    channel.setShowBadge(!id.equals("promo"));
                    manager.createNotificationChannel(channel);
                }
            }
        }

        // Reading INIT, which is set in a static block, forces PollJob's class to initialise
        // before AppInit.init runs.
        int pollInit = PollJob.INIT;
        AppInit.init(this);
    }
}
