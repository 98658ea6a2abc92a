package u1;

import java.util.List;

import kotlin.collections.CollectionsKt;

// Stand-in for kotlin.collections.CollectionsKt: b0 listOf, c0 listOfNotNull.
public final class i_2 {
    public static <T> List<T> b0(T[] elements) {
        return CollectionsKt.listOf(elements);
    }

    public static <T> List<T> c0(T[] elements) {
        return CollectionsKt.listOfNotNull(elements);
    }
}
