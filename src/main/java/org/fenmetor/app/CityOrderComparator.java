package org.fenmetor.app;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CityOrderComparator implements Comparator {

    public final int mode;

    public CityOrderComparator(Comparator other, String key, int i) {
        this.mode = i;
        this.delegate = other;
        this.key = key;
    }

    public final String key;
    public final Comparator delegate;

    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        int i;

        String str = key;
        Comparator comparator = delegate;
        switch (mode) {
            case 0:
                i = ((RankComparator) comparator).compare(t, t2);
                if (i == 0) {
                    // Cities in the key's time zone come first.
                    i = ComparisonsKt.compareValues(Intrinsics.areEqual(((City) ((Pair) t).getFirst()).timeZone, str) ? 0 : 1, Intrinsics.areEqual(((City) ((Pair) t2).getFirst()).timeZone, str) ? 0 : 1);
                }
                break;
            default:
                i = ((CityOrderComparator) comparator).compare(t, t2);
                if (i == 0) {
                    Object aliases = CityParser.cityAliases;
                    i = ComparisonsKt.compareValues(CityParser.normalizeArabic(((City) ((Pair) t).getFirst()).nameFor(str)), CityParser.normalizeArabic(((City) ((Pair) t2).getFirst()).nameFor(str)));
                }
                break;
        }
        return i;
    }
}
