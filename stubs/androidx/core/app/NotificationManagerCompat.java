/*
 * Stand-in for AndroidX NotificationManagerCompat (AndroidX is not served): mNotificationManager is
 * the platform NotificationManager, notify(id, n) posts.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    public final NotificationManager mNotificationManager;

    public NotificationManagerCompat(Context context) {
        this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Whether the user lets this app post notifications. */
    public boolean areNotificationsEnabled() {
        return mNotificationManager.areNotificationsEnabled();
    }

    public void notify(int id, Notification notification) {
        mNotificationManager.notify(null, id, notification);
    }
}
