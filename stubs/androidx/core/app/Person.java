/*
 * Stand-in for AndroidX Person (AndroidX is not served): the sender of a message in a chat
 * notification.
 */
package androidx.core.app;

import androidx.core.graphics.drawable.IconCompat;

public final class Person {
    public CharSequence mName;
    public IconCompat mIcon;
    public String mUri;
    public String mKey;
    public boolean mIsBot;
    public boolean mIsImportant;

    android.app.Person toPlatform() {
        return new android.app.Person.Builder()
                .setName(mName)
                .setIcon(mIcon == null ? null : mIcon.toIcon())
                .setUri(mUri)
                .setKey(mKey)
                .setBot(mIsBot)
                .setImportant(mIsImportant)
                .build();
    }
}
