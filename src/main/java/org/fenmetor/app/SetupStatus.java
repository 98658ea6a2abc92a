package org.fenmetor.app;

import kotlin.jvm.internal.Intrinsics;

import adb.pairing.PairingPhase;
import adb.pairing.PairingStatus;

public final class SetupStatus {
    public final PairingPhase phase;
    public final PairingStatus note;
    public final String detail;

    /**
     * hashCode dereferences phase and note without a check, so both must be non-null. detail may
     * be null.
     */
    public SetupStatus(PairingPhase phase, PairingStatus status, String error) {
        Intrinsics.checkNotNullParameter(phase, "phase");
        Intrinsics.checkNotNullParameter(status, "note");
        this.phase = phase;
        this.note = status;
        this.detail = error;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SetupStatus)) {
            return false;
        }
        SetupStatus setupStatus = (SetupStatus) other;
        if (this.phase != setupStatus.phase) {
            return false;
        }
        if (this.note != setupStatus.note) {
            return false;
        }
        if (!Intrinsics.areEqual(this.detail, setupStatus.detail)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = ((this.phase.hashCode() * 31) + this.note.hashCode()) * 31;
        String str = this.detail;
        return hash + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        // The label reads Status, not SetupStatus.
        return "Status(phase=" + this.phase + ", note=" + this.note + ", detail=" + this.detail + ")";
    }
}
