/*
 * Stand-in for AndroidX Person (AndroidX is not served) under the renamed fields Notifier.kt sets:
 * a name, b icon, c uri, d key, e bot, f important.
 */
package d;

import android.app.Person;

import androidx.core.graphics.drawable.IconCompat;

public final class G_2 {
    public CharSequence a;
    public IconCompat b;
    public String c;
    public String d;
    public boolean e;
    public boolean f;

    Person toPlatform() {
        return new Person.Builder()
                .setName(a)
                .setIcon(b == null ? null : b.toIcon())
                .setUri(c)
                .setKey(d)
                .setBot(e)
                .setImportant(f)
                .build();
    }
}
