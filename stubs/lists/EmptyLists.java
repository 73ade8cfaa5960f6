/*
 * Stand-in for Kotlin's emptyList() under the name LocalBridge reads.
 */
package lists;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyLists {
    public static final List EMPTY = CollectionsKt.emptyList();
}
