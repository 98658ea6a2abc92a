package u1;

import java.util.Set;

import kotlin.collections.SetsKt;

// Stand-in for kotlin.collections.EmptySet.
public final class r_2 {
    public static final Set g = SetsKt.emptySet();
}
