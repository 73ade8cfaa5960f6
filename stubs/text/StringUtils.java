/*
 * Stand-in for the Kotlin StringsKt functions the app's files call under this name; each member
 * hands on to kotlin.text.StringsKt.
 */
package text;

import kotlin.text.StringsKt;

public final class StringUtils {
    public static boolean isBlankText(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean containsText(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    public static CharSequence trimText(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static int indexOfText(CharSequence text, String other, int startIndex, boolean ignoreCase) {
        return StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }
}
