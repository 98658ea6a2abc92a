/*
 * Compares Pairs whose first element is a City by chaining a primary comparator with one
 * tie-breaker chosen by mode. Mode 0 wraps a RankComparator and breaks ties by time zone against
 * key. Any other mode wraps another CityOrderComparator and breaks ties by each city's name in
 * language key, folded through CityParser.normalizeArabic.
 */
package org.fenmetor.app;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CityOrderComparator implements Comparator {

    public final int mode;

    public CityOrderComparator(Comparator delegate, String key, int mode) {
        this.mode = mode;
        this.delegate = delegate;
        this.key = key;
    }

    public final String key;
    public final Comparator delegate;

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        int result;

        String sortKey = key;
        Comparator comparator = delegate;
        switch (mode) {
            case 0:
                result = ((RankComparator) comparator).compare(a, b);
                // The second rule runs only on a tie. A zone match maps to 0 and a miss to 1, so
                // compareValues(0, 1) is negative.
                if (result == 0) {
                    // Cities in the key's time zone come first.
                    result = ComparisonsKt.compareValues(Intrinsics.areEqual(((City) ((Pair) a).getFirst()).timeZone, sortKey) ? 0 : 1, Intrinsics.areEqual(((City) ((Pair) b).getFirst()).timeZone, sortKey) ? 0 : 1);
                }
                break;
            default:
                result = ((CityOrderComparator) comparator).compare(a, b);
                if (result == 0) {
                    // Names are folded first, so case, accents and hyphens do not split ties; for
                    // example, "Saint-Etienne" and "saint etienne" compare equal.
                    result = ComparisonsKt.compareValues(CityParser.normalizeArabic(((City) ((Pair) a).getFirst()).nameFor(sortKey)), CityParser.normalizeArabic(((City) ((Pair) b).getFirst()).nameFor(sortKey)));
                }
                break;
        }
        return result;
    }
}
