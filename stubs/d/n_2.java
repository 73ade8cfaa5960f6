/*
 * Stand-in for AndroidX NotificationCompat.MessagingStyle.Message (AndroidX is not served): one
 * line of a conversation; a null person is the user's own.
 */
package d;

public final class n_2 {
    final CharSequence text;
    final long time;
    final G_2 person;

    public n_2(CharSequence text, long time, G_2 person) {
        this.text = text;
        this.time = time;
        this.person = person;
    }
}
