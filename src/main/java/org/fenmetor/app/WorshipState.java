/*
 * Immutable value of three long times, with field-wise equality, a 31-based hash and a mask-driven
 * copy helper.
 */
package org.fenmetor.app;

public final class WorshipState {
    public final long muteEnd;
    public final long silentEnd;
    public final long lastPrayer;

    /**
     * The parameter order is silentEnd, muteEnd, lastPrayer, which differs from the field
     * declaration order.
     */
    public WorshipState(long silentEnd, long muteEnd, long lastPrayer) {
        this.silentEnd = silentEnd;
        this.muteEnd = muteEnd;
        this.lastPrayer = lastPrayer;
    }

    /**
     * Mask bits 1, 2 and 4 keep the source's silentEnd, muteEnd and lastPrayer. A cleared bit
     * zeroes silentEnd or muteEnd but takes lastPrayer from the argument; mask 4 gives (0, 0,
     * source.lastPrayer).
     */
    public static WorshipState copy(WorshipState source, long lastPrayer, int mask) {
        long silentEnd = (mask & 1) != 0 ? source.silentEnd : 0L;
        long muteEnd = (mask & 2) != 0 ? source.muteEnd : 0L;
        long keptLastPrayer = (mask & 4) != 0 ? source.lastPrayer : lastPrayer;
        return new WorshipState(silentEnd, muteEnd, keptLastPrayer);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WorshipState)) {
            return false;
        }
        WorshipState other = (WorshipState) obj;
        return this.silentEnd == other.silentEnd && this.muteEnd == other.muteEnd && this.lastPrayer == other.lastPrayer;
    }

    public final int hashCode() {
        // Computes (silentEnd hash * 31 + muteEnd hash) * 31 + lastPrayer hash, consistent with
        // equals.
        return Long.hashCode(this.lastPrayer) + ((Long.hashCode(this.muteEnd) + (Long.hashCode(this.silentEnd) * 31)) * 31);
    }

    public final String toString() {
        return "State(silentEnd=" + this.silentEnd + ", muteEnd=" + this.muteEnd + ", lastPrayer=" + this.lastPrayer + ")";
    }
}
