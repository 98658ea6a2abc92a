package u1;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

// Stand-in for kotlin.collections.CollectionsKt: f0 distinct, g0 drop, h0/i0 first, j0 joinToString$default,
// l0 plus, m0 sorted, r0 toSet.
public final class h_2 {
    public static List f0(Iterable items) {
        return CollectionsKt.distinct(items);
    }

    public static List g0(int n, Iterable items) {
        return CollectionsKt.drop(items, n);
    }

    public static Object h0(Iterable items) {
        return CollectionsKt.first(items);
    }

    public static Object i0(List items) {
        return CollectionsKt.first(items);
    }

    /** The mask marks the arguments left at their defaults, as in joinToString$default. */
    public static String j0(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
                            Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 32) != 0 ? null : transform);
    }

    public static List l0(Collection first, Iterable second) {
        return CollectionsKt.plus(first, second);
    }

    public static List m0(Iterable items) {
        return CollectionsKt.sorted(items);
    }

    public static Set r0(Iterable items) {
        return CollectionsKt.toSet(items);
    }
}
