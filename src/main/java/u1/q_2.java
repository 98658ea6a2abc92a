package u1;

import java.util.Map;

import kotlin.collections.MapsKt;

// Stand-in for kotlin.collections.EmptyMap.
public final class q_2 {
    public static final Map g = MapsKt.emptyMap();
}
