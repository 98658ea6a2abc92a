package org.fenmetor.app;

import java.util.Comparator;

import kotlin.Pair;

/** Orders city search hits, pairs of a Registry entry (g) and its match rank (h), by rank, lowest first. */
public final class SortComparator implements Comparator {

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((Number) ((Pair) a).getSecond()).intValue(), ((Number) ((Pair) b).getSecond()).intValue());
    }
}
