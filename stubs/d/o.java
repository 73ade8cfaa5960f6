/*
 * Stand-in for AndroidX NotificationCompat.MessagingStyle (AndroidX is not served) under the
 * renamed fields Notifier.kt sets: d_3 the messages, g the conversation title, h group
 * conversation.
 */
package d;

import android.app.Notification;
import android.os.Build;

import java.util.ArrayList;

public final class o extends Style {
    public final ArrayList<n_2> d_3 = new ArrayList<>();
    public CharSequence g;
    public Boolean h;
    private final G_2 user;

    public o(G_2 user) {
        this.user = user;
    }

    @Override
    Notification.Style toPlatform() {
        boolean people = Build.VERSION.SDK_INT >= 28;
        Notification.MessagingStyle s = people
                ? new Notification.MessagingStyle(user.toPlatform())
                : new Notification.MessagingStyle(user.a);
        s.setConversationTitle(g);
        if (people && h != null) {
            s.setGroupConversation(h);
        }
        for (n_2 m : d_3) {
            if (people) {
                s.addMessage(new Notification.MessagingStyle.Message(
                        m.text, m.time, m.person == null ? null : m.person.toPlatform()));
            } else {
                s.addMessage(m.text, m.time, m.person == null ? null : m.person.a);
            }
        }
        return s;
    }
}
