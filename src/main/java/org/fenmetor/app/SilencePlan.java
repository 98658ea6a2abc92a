/*
 * Immutable value bundling six silent and mute flags for start, end and extended phases with a
 * current entry, a WorshipState, a wake time and a next entry. Equality and hashing cover all ten
 * fields in declaration order, and toString prints them under the label Plan.
 */
package org.fenmetor.app;

import kotlin.jvm.internal.Intrinsics;

public final class SilencePlan {
    public final boolean startSilent;
    public final boolean startMute;
    public final boolean endSilent;
    public final boolean endMute;
    public final boolean extendedSilent;
    public final boolean extendedMute;
    public final TimestampedName prayer;
    public final WorshipState state;
    public final long wake;
    public final TimestampedName next;

    /**
     * prayer and next may be null, since equals and hashCode handle them null-safely. state must
     * be non-null for hashCode, which calls state.hashCode() directly.
     */
    public SilencePlan(boolean startSilent, boolean startMute, boolean endSilent, boolean endMute, boolean extendedSilent, boolean extendedMute, TimestampedName prayer, WorshipState state, long wake, TimestampedName next) {
        this.startSilent = startSilent;
        this.startMute = startMute;
        this.endSilent = endSilent;
        this.endMute = endMute;
        this.extendedSilent = extendedSilent;
        this.extendedMute = extendedMute;
        this.prayer = prayer;
        this.state = state;
        this.wake = wake;
        this.next = next;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SilencePlan)) {
            return false;
        }
        SilencePlan other = (SilencePlan) obj;
        // Reference fields go through Intrinsics.areEqual, an equals with a null check, so two
        // plans with null prayer and equal other fields are equal.
        return this.startSilent == other.startSilent && this.startMute == other.startMute && this.endSilent == other.endSilent && this.endMute == other.endMute && this.extendedSilent == other.extendedSilent && this.extendedMute == other.extendedMute && Intrinsics.areEqual(this.prayer, other.prayer) && Intrinsics.areEqual(this.state, other.state) && this.wake == other.wake && Intrinsics.areEqual(this.next, other.next);
    }

    @Override
    public final int hashCode() {
        // The six flags fold first, each adding 1231 for true or 1237 for false before the next
        // multiply by 31. For example, with only startSilent true, the first two steps give
        // 1231*31 + 1237.
        int hash = ((((((((((Boolean.hashCode(this.startSilent) * 31) + Boolean.hashCode(this.startMute)) * 31) + Boolean.hashCode(this.endSilent)) * 31) + Boolean.hashCode(this.endMute)) * 31) + Boolean.hashCode(this.extendedSilent)) * 31) + Boolean.hashCode(this.extendedMute)) * 31;
        TimestampedName prayerEntry = this.prayer;
        int hashWithState = (((hash + (prayerEntry == null ? 0 : prayerEntry.hashCode())) * 31) + this.state.hashCode()) * 31;
        int wakeHash = Long.hashCode(this.wake);
        TimestampedName nextEntry = this.next;
        // wake joins through Long.hashCode, which XORs its upper and lower 32 bits; a null next
        // adds 0.
        return ((hashWithState + wakeHash) * 31) + (nextEntry != null ? nextEntry.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Plan(startSilent=" + this.startSilent + ", startMute=" + this.startMute + ", endSilent=" + this.endSilent + ", endMute=" + this.endMute + ", extendedSilent=" + this.extendedSilent + ", extendedMute=" + this.extendedMute + ", prayer=" + this.prayer + ", state=" + this.state + ", wake=" + this.wake + ", next=" + this.next + ")";
    }
}
