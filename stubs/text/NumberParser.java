/*
 * Stand-in for Kotlin's StringsKt.toLongOrNull and toIntOrNull under the name the app's files
 * call.
 */
package text;

import kotlin.text.StringsKt;

public final class NumberParser {
    public static Long parseLong(String text) {
        return StringsKt.toLongOrNull(text);
    }

    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
