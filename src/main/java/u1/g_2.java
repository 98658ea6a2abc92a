package u1;

import java.util.List;

import kotlin.collections.ArraysKt;

// Stand-in for kotlin.collections.ArraysKt: V drop, W getOrNull, X joinToString(separator).
public final class g_2 {
    public static List V(int n, Object[] array) {
        return ArraysKt.drop(array, n);
    }

    public static Object W(int index, Object[] array) {
        return ArraysKt.getOrNull(array, index);
    }

    public static String X(String separator, Object[] array) {
        return ArraysKt.joinToString(array, separator, "", "", -1, "...", null);
    }
}
