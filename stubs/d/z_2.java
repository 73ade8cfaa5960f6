/*
 * Stand-in for AndroidX NotificationManagerCompat.areNotificationsEnabled (AndroidX is not
 * served): whether the user lets this app post notifications.
 */
package d;

import android.app.NotificationManager;

public final class z_2 {
    public static boolean a(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
