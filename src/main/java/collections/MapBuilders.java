package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

import results.Pair2;

// Stand-in for kotlin.collections.MapsKt: mapOf(pairs), mapOf(pair), mapCapacity.
public final class MapBuilders {
    public static Map mapOf(Pair2... pairs) {
        return u1.s_2.T(pairs);
    }

    public static Map mapOfSingle(Pair2 pair) {
        return MapsKt.mapOf(new kotlin.Pair(pair.first, pair.second));
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
