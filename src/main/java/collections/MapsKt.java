package collections;

// Stand-in for kotlin.collections.MapsKt.mapCapacity.
public final class MapsKt {
    public static int mapCapacity(int expectedSize) {
        return kotlin.collections.MapsKt.mapCapacity(expectedSize);
    }
}
