package org.fenmetor.app;

import java.util.Comparator;

/** Orders city search hits, pairs of a Registry entry (g) and its match rank (h), by rank, lowest first. */
public final class SortComparator implements Comparator {

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((Number) ((t1.b_2) a).h).intValue(), ((Number) ((t1.b_2) b).h).intValue());
    }
}
