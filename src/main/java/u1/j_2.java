package u1;

import kotlin.collections.CollectionsKt;

// Stand-in for kotlin.collections.CollectionsKt.collectionSizeOrDefault(10).
public final class j_2 {
    public static int e0(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
