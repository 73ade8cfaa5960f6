/*
 * Stand-in for AndroidX NotificationCompat.BigPictureStyle (AndroidX is not served) under the
 * renamed fields Notifier.kt sets: b and c the summary text and whether it is set, d_3 the picture,
 * e and f the large icon shown when expanded and whether it is set.
 */
package d;

import android.app.Notification;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.IconCompat;

public final class e_2 extends Style {
    public CharSequence b;
    public boolean c;
    public IconCompat d_3;
    public IconCompat e;
    public boolean f;

    @Override
    Notification.Style toPlatform() {
        Notification.BigPictureStyle s = new Notification.BigPictureStyle()
                .bigPicture(d_3 == null ? null : d_3.bitmap);
        if (f) {
            s.bigLargeIcon(e == null ? (Bitmap) null : e.bitmap);
        }
        if (c) {
            s.setSummaryText(b);
        }
        return s;
    }
}
