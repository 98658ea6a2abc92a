package org.fenmetor.app;

import java.util.Comparator;

import kotlin.Pair;

/** Orders city search hits, pairs of a City and its match rank, by rank, lowest first. */
public final class RankComparator implements Comparator {

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((Number) ((Pair) a).getSecond()).intValue(), ((Number) ((Pair) b).getSecond()).intValue());
    }
}
