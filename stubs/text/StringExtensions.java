/*
 * Stand-in for Kotlin's StringsKt.isBlank under the name MainActivity calls.
 */
package text;

import kotlin.text.StringsKt;

public final class StringExtensions {
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
