/*
 * Value for a pairing step holding a non-null code and a port; equality compares both fields, and
 * the hash combines them.
 */
package adb.pairing;

import kotlin.jvm.internal.Intrinsics;

public final class PairStep extends NsdStep {
    public final String code;
    public final int port;

    public PairStep(String code, int port) {
        // Rejects a null code at construction, so hashCode can later call code.hashCode() without
        // a null check.
        Intrinsics.checkNotNullParameter(code, "code");
        this.port = port;
        this.code = code;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PairStep)) {
            return false;
        }
        PairStep pairStep = (PairStep) other;
        return this.port == pairStep.port && Intrinsics.areEqual(this.code, pairStep.code);
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier mix: for example, port 5 and a code hash of 100 give 100 +
        // 5 * 31 = 255.
        return this.code.hashCode() + (Integer.hashCode(this.port) * 31);
    }

    @Override
    public final String toString() {
        return "Pair(port=" + this.port + ", code=" + this.code + ")";
    }
}
