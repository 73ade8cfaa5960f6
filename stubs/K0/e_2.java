/*
 * Stand-in for Kotlin's StringsKt.isBlank under the renamed class the app's files call.
 */
package K0;

import kotlin.text.StringsKt;

public final class e_2 {
    public static boolean G(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
