/*
 * An immutable value holding a pairing phase, a pairing note and optional detail text. Equality
 * and hashing cover all three fields, so two statuses built from the same values compare equal.
 */
package org.fenmetor.app;

import kotlin.jvm.internal.Intrinsics;

import adb.pairing.PairingPhase;
import adb.pairing.PairingStatus;

public final class SetupStatus {
    public final PairingPhase phase;
    public final PairingStatus note;
    public final String detail;

    public SetupStatus(PairingPhase phase, PairingStatus note, String detail) {
        // Phase and note must be non-null; detail may be null.
        Intrinsics.checkNotNullParameter(phase, "phase");
        Intrinsics.checkNotNullParameter(note, "note");
        this.phase = phase;
        this.note = note;
        this.detail = detail;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SetupStatus)) {
            return false;
        }
        SetupStatus that = (SetupStatus) other;
        // Phase and note are enums, so comparing by identity is the same as equality.
        if (this.phase != that.phase) {
            return false;
        }
        if (this.note != that.note) {
            return false;
        }
        if (!Intrinsics.areEqual(this.detail, that.detail)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hash is (phase hash times 31 plus note hash) times 31, plus the detail hash, with 0 for
        // a null detail.
        int hash = ((this.phase.hashCode() * 31) + this.note.hashCode()) * 31;
        String detail = this.detail;
        return hash + (detail == null ? 0 : detail.hashCode());
    }

    @Override
    public final String toString() {
        return "Status(phase=" + this.phase + ", note=" + this.note + ", detail=" + this.detail + ")";
    }
}
