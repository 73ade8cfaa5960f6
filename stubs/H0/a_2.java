/*
 * Stand-in for Kotlin's Intrinsics under the renamed class the app's files call; each member hands
 * on to kotlin.jvm.internal.Intrinsics.
 */
package H0;

import kotlin.jvm.internal.Intrinsics;

public final class a_2 {
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void g(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
