/*
 * Stand-in for AndroidX NotificationManagerCompat (AndroidX is not served) under the renamed
 * members the app's files call: b is the platform NotificationManager, a(id, n) posts.
 */
package d;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class E_2 {
    public final NotificationManager b;

    public E_2(Context context) {
        this.b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void a(int id, Notification notification) {
        b.notify(null, id, notification);
    }
}
