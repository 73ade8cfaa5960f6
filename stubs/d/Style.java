/*
 * Stand-in for AndroidX NotificationCompat.Style (AndroidX is not served): the common type of the
 * styles in this package, each of which gives its platform Notification.Style.
 */
package d;

import android.app.Notification;

public abstract class Style {
    abstract Notification.Style toPlatform();
}
