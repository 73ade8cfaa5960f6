/*
 * Stand-in for AndroidX NotificationCompat.Action.Builder (AndroidX is not served) under the
 * renamed members Notifier.kt sets: f the remote inputs, d_3 generated replies, g the semantic
 * action, h whether it shows a user interface; a() builds the platform action.
 */
package d;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;

import java.util.ArrayList;

public final class a_2 {
    public ArrayList<K_2> f;
    public boolean d_3 = true;
    public int g;
    public boolean h = true;
    private final int icon;
    private final CharSequence title;
    private final PendingIntent intent;

    public a_2(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }

    public Notification.Action a() {
        Notification.Action.Builder ab = new Notification.Action.Builder(icon, title, intent)
                .setAllowGeneratedReplies(d_3);
        if (Build.VERSION.SDK_INT >= 28) {
            ab.setSemanticAction(g);
        }
        if (f != null) {
            for (K_2 input : f) {
                ab.addRemoteInput(input.toPlatform());
            }
        }
        ab.getExtras().putBoolean("android.support.action.showsUserInterface", h);
        return ab.build();
    }
}
