package app.collections;

import java.util.ArrayList;

import kotlin.collections.ArraysKt;

// Stand-in for kotlin.collections.CollectionsKt.listOfNotNull(elements), which yields an ArrayList.
public final class ListsKt {
    public static <T> ArrayList<T> listOfNotNull(T[] elements) {
        return ArraysKt.filterNotNullTo(elements, new ArrayList<T>());
    }
}
