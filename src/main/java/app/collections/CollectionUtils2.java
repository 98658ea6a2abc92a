package app.collections;

import kotlin.collections.CollectionsKt;

// Stand-in for kotlin.collections.CollectionsKt.collectionSizeOrDefault(10).
public final class CollectionUtils2 {
    public static int collectionSize(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
