package collections;

import kotlin.collections.ArraysKt;

// Stand-in for kotlin.collections.ArraysKt.contains.
public final class ArrayUtils {
    public static boolean contains(Object[] array, Object element) {
        return ArraysKt.contains(array, element);
    }
}
