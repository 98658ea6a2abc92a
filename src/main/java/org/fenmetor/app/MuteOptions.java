/*
 * Immutable value pairing two on/off choices with a minute count each, compared by value over all
 * four fields. The minute counts are stored as given, with no range check, so zero or negative
 * values pass through unchanged.
 */
package org.fenmetor.app;

/** Options for one mute: whether to silence and/or mute, and for how many minutes. */
public final class MuteOptions {
    public final boolean silent;
    public final int silentMinutes;
    public final boolean mute;
    public final int muteMinutes;

    public MuteOptions(boolean silent, int silentMinutes, boolean mute, int muteMinutes) {
        this.silent = silent;
        this.silentMinutes = silentMinutes;
        this.mute = mute;
        this.muteMinutes = muteMinutes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MuteOptions)) {
            return false;
        }
        MuteOptions other = (MuteOptions) obj;
        return this.silent == other.silent && this.silentMinutes == other.silentMinutes && this.mute == other.mute && this.muteMinutes == other.muteMinutes;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier chain in field order. For example, both flags false and both counts 0
        // give ((1237*31 + 0)*31 + 1237)*31 + 0 = 36889814, since Boolean.hashCode(false) is 1237.
        return (((((Boolean.hashCode(this.silent) * 31) + Integer.hashCode(this.silentMinutes)) * 31) + Boolean.hashCode(this.mute)) * 31) + Integer.hashCode(this.muteMinutes);
    }

    @Override
    public final String toString() {
        return "Options(silent=" + this.silent + ", silentMinutes=" + this.silentMinutes + ", mute=" + this.mute + ", muteMinutes=" + this.muteMinutes + ")";
    }
}
