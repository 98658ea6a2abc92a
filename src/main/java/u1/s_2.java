package u1;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

import results.Pair2;

// Stand-in for kotlin.collections.MapsKt: Q getValue, R mapCapacity, T mapOf(pairs).
public final class s_2 {
    public static Object Q(Map map, Object key) {
        return MapsKt.getValue(map, key);
    }

    public static int R(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static Map T(Pair2... pairs) {
        Map map = new LinkedHashMap(R(pairs.length));
        for (Pair2 pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
