/*
 * Holds the number and start time of a ring read back from the worship preferences, with value
 * equality over both fields and a hash of the number's hash times 31 plus since's hash.
 */
package org.fenmetor.app;

import kotlin.jvm.internal.Intrinsics;

public final class RingingState {
    public final String number;
    public final long since;

    public RingingState(String number, long since) {
        this.number = number;
        this.since = since;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RingingState)) {
            return false;
        }
        RingingState other = (RingingState) obj;
        if (!Intrinsics.areEqual(this.number, other.number)) {
            return false;
        }
        return this.since == other.since;
    }

    @Override
    public final int hashCode() {
        String number = this.number;
        int numberHash = (number == null ? 0 : number.hashCode()) * 31;
        // Example: number null and since 7 give 0 * 31 + Long.hashCode(7) = 7.
        return Long.hashCode(since) + numberHash;
    }

    @Override
    public final String toString() {
        return "Ringing(number=" + number + ", since=" + since + ")";
    }
}
