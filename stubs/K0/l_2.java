/*
 * Stand-in for Kotlin's StringsKt.toLongOrNull under the renamed class the app's files call.
 */
package K0;

import kotlin.text.StringsKt;

public final class l_2 {
    public static Long A(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
