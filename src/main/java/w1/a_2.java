package w1;

import kotlin.comparisons.ComparisonsKt;

// Stand-in for kotlin.comparisons.ComparisonsKt.compareValues.
public final class a_2 {
    public static int b(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
