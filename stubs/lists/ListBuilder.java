/*
 * Stand-in for Kotlin's CollectionsKt.listOf(vararg) under the name the app's files call.
 */
package lists;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListBuilder {
    public static <T> List<T> listOf(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
