/*
 * Stand-in for AndroidX NotificationCompat.Builder (AndroidX is not served) under the renamed
 * members Notifier.kt sets: it builds the platform Notification. b holds the actions, e and f the
 * title and text, g the content intent, j the priority, k show-when, m the group, o the category,
 * q the colour, u the notification that carries the small icon, time and flags, v silence.
 */
package d;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;

public final class h_2 {
    public final ArrayList<Notification.Action> b = new ArrayList<>();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int j;
    public boolean k = true;
    public String m;
    public String o;
    public int q;
    public final Notification u = new Notification();
    public boolean v;
    private final Context context;
    private final String channelId;
    private Style style;
    private Bitmap largeIcon;

    public h_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        u.when = System.currentTimeMillis();
    }

    /** Cuts a text to the 5,120 characters a notification keeps. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void c(int flag, boolean on) {
        u.flags = on ? u.flags | flag : u.flags & ~flag;
    }

    public void d(Bitmap icon) {
        largeIcon = icon;
    }

    public void e(Style style) {
        this.style = style;
    }

    public Notification a() {
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        nb.setSmallIcon(u.icon)
                .setWhen(u.when)
                .setShowWhen(k)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setLargeIcon(largeIcon)
                .setColor(q)
                .setCategory(o)
                .setGroup(m)
                .setPriority(j)
                .setAutoCancel((u.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setOnlyAlertOnce((u.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        for (Notification.Action action : b) {
            nb.addAction(action);
        }
        if (style != null) {
            nb.setStyle(style.toPlatform());
        }
        if (v) {
            if (Build.VERSION.SDK_INT >= 31) {
                nb.setSilent(true);
            } else {
                nb.setSound(null).setVibrate(null).setDefaults(0);
            }
        }
        return nb.build();
    }
}
