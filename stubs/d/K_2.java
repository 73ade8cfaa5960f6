/*
 * Stand-in for AndroidX RemoteInput (AndroidX is not served): the inline reply field, whose text
 * ActionReceiver reads under "reply_text".
 */
package d;

import android.app.RemoteInput;
import android.os.Build;
import android.os.Bundle;

import java.util.Set;

public final class K_2 {
    private final Bundle extras;
    private final Set<String> allowedDataTypes;

    public K_2(Bundle extras, Set<String> allowedDataTypes) {
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
    }

    RemoteInput toPlatform() {
        RemoteInput.Builder rb = new RemoteInput.Builder("reply_text").setLabel("پاسخ…").addExtras(extras);
        if (Build.VERSION.SDK_INT >= 26) {
            for (String type : allowedDataTypes) {
                rb.setAllowDataType(type, true);
            }
        }
        return rb.build();
    }
}
