/*
 * Stand-in for AndroidX NotificationCompat.BigTextStyle (AndroidX is not served): d is the
 * expanded text.
 */
package d;

import android.app.Notification;

public final class f_2 extends Style {
    public CharSequence d;

    @Override
    Notification.Style toPlatform() {
        return new Notification.BigTextStyle().bigText(d);
    }
}
