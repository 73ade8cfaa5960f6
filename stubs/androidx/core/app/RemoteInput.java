/*
 * Stand-in for AndroidX RemoteInput (AndroidX is not served): the inline reply field, whose text
 * ActionReceiver reads under "reply_text".
 */
package androidx.core.app;

import android.os.Build;
import android.os.Bundle;

import java.util.Set;

public final class RemoteInput {
    private final Bundle extras;
    private final Set<String> allowedDataTypes;

    public RemoteInput(Bundle extras, Set<String> allowedDataTypes) {
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
    }

    android.app.RemoteInput toPlatform() {
        android.app.RemoteInput.Builder rb = new android.app.RemoteInput.Builder("reply_text").setLabel("پاسخ…").addExtras(extras);
        if (Build.VERSION.SDK_INT >= 26) {
            for (String type : allowedDataTypes) {
                rb.setAllowDataType(type, true);
            }
        }
        return rb.build();
    }
}
