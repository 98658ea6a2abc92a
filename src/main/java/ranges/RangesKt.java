package ranges;

// Stand-in for kotlin.ranges.RangesKt.coerceIn.
public final class RangesKt {
    public static int coerceIn(int value, int minimum, int maximum) {
        return kotlin.ranges.RangesKt.coerceIn(value, minimum, maximum);
    }
}
