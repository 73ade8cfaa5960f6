/*
 * Stand-in for the channel helpers App.java calls under this name: a channel per category in the
 * app's group, vibrating with the default pattern when it sounds, quiet and still otherwise.
 */
package channels;

import android.app.NotificationChannel;

public final class ChannelFactory {
    /** App.java calls this behind its own API 26 check; there is nothing more to check. */
    public static void requireOreo() {
    }

    /** Nothing is shared between channels beyond what App.java builds once itself. */
    public static void prepareChannels() {
    }

    public static NotificationChannel createChannel(String id, String label, int importance) {
        return new NotificationChannel(id, label, importance);
    }

    /** Every channel joins the group that ChannelGroups creates. */
    public static void applyDefaults(NotificationChannel channel) {
        channel.setGroup("valrodex");
    }

    public static void applyHighPriority(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.setVibrationPattern(effects.ChannelFactory.PATTERN);
    }

    public static void applyLowPriority(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void applyMinimal(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
