package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

// Stand-in for kotlin.collections.EmptyMap.
public final class NoEntriesMap {
    public static final Map INSTANCE = MapsKt.emptyMap();
}
