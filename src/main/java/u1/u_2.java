package u1;

import java.util.Set;

import kotlin.collections.SetsKt;

// Stand-in for kotlin.collections.SetsKt.setOf(elements).
public final class u_2 {
    public static <T> Set<T> S(T[] elements) {
        return SetsKt.setOf(elements);
    }
}
