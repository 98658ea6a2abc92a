/*
 * Immutable value holding one snapshot of muter and audio-engine statistics, with value equality
 * across all twenty-six fields. Every field is public and final, and seven also have getters.
 * equals and hashCode use the same field order and treat doubles through Double.compare and
 * Double.hashCode, which keeps the two consistent.
 */
package org.fenmetor.app;

import kotlin.jvm.internal.Intrinsics;

/** Health readout of the muter and the audio engine's timing and buffer statistics. */
public final class HealthReport {
    public final String model;
    public final boolean mono;
    public final boolean tooSlow;
    public final boolean monoForSpeed;
    public final double monoSpeedLow;
    public final double monoSpeedHigh;
    public final double overallAvgMs;
    public final double overallAvgMsHigh;
    public final double lateShare;
    public final long lateHops;
    public final long busyHops;
    public final long hops;
    public final int underruns;
    public final int extraBufferHops;
    public final int trimmedHops;
    public final int keepHops;
    public final int bufferedMs;
    public final int bufferFrames;
    public final int bufferCapacityFrames;
    public final int minBufferFrames;
    public final int readErrors;
    public final int captureDb;
    public final long engineErrors;
    public final double gateShare;
    public final StatusInfo muter;
    public final boolean keepSinging;

    /**
     * Arguments are positional and follow field order exactly. Many neighbours share a type:
     * lateHops, busyHops and hops are all long, and ten ints run from underruns to captureDb, so
     * swapping two compiles silently.
     */
    public HealthReport(String model, boolean mono, boolean tooSlow, boolean monoForSpeed, double monoSpeedLow, double monoSpeedHigh, double overallAvgMs, double overallAvgMsHigh, double lateShare, long lateHops, long busyHops, long hops, int underruns, int extraBufferHops, int trimmedHops, int keepHops, int bufferedMs, int bufferFrames, int bufferCapacityFrames, int minBufferFrames, int readErrors, int captureDb, long engineErrors, double gateShare, StatusInfo muter, boolean keepSinging) {
        // equals and hashCode dereference model, so it must not be null; muter is the only field
        // they check for null.
        this.model = model;
        this.mono = mono;
        this.tooSlow = tooSlow;
        this.monoForSpeed = monoForSpeed;
        this.monoSpeedLow = monoSpeedLow;
        this.monoSpeedHigh = monoSpeedHigh;
        this.overallAvgMs = overallAvgMs;
        this.overallAvgMsHigh = overallAvgMsHigh;
        this.lateShare = lateShare;
        this.lateHops = lateHops;
        this.busyHops = busyHops;
        this.hops = hops;
        this.underruns = underruns;
        this.extraBufferHops = extraBufferHops;
        this.trimmedHops = trimmedHops;
        this.keepHops = keepHops;
        this.bufferedMs = bufferedMs;
        this.bufferFrames = bufferFrames;
        this.bufferCapacityFrames = bufferCapacityFrames;
        this.minBufferFrames = minBufferFrames;
        this.readErrors = readErrors;
        this.captureDb = captureDb;
        this.engineErrors = engineErrors;
        this.gateShare = gateShare;
        this.muter = muter;
        this.keepSinging = keepSinging;
    }

    /**
     * Only these seven fields have getters; the rest are read through the public fields.
     */
    public final boolean getMono() {
        return this.mono;
    }

    public final double getMonoSpeedLow() {
        return this.monoSpeedLow;
    }

    public final double getMonoSpeedHigh() {
        return this.monoSpeedHigh;
    }

    public final double getLateShare() {
        return this.lateShare;
    }

    public final int getUnderruns() {
        return this.underruns;
    }

    public final int getBufferedMs() {
        return this.bufferedMs;
    }

    public final int getCaptureDb() {
        return this.captureDb;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HealthReport)) {
            return false;
        }
        HealthReport other = (HealthReport) obj;
        // Doubles compare with Double.compare, so NaN equals NaN and 0.0 differs from -0.0, unlike
        // ==; muter uses a null-safe comparison.
        return this.model.equals(other.model) && this.mono == other.mono && this.tooSlow == other.tooSlow && this.monoForSpeed == other.monoForSpeed && Double.compare(this.monoSpeedLow, other.monoSpeedLow) == 0 && Double.compare(this.monoSpeedHigh, other.monoSpeedHigh) == 0 && Double.compare(this.overallAvgMs, other.overallAvgMs) == 0 && Double.compare(this.overallAvgMsHigh, other.overallAvgMsHigh) == 0 && Double.compare(this.lateShare, other.lateShare) == 0 && this.lateHops == other.lateHops && this.busyHops == other.busyHops && this.hops == other.hops && this.underruns == other.underruns && this.extraBufferHops == other.extraBufferHops && this.trimmedHops == other.trimmedHops && this.keepHops == other.keepHops && this.bufferedMs == other.bufferedMs && this.bufferFrames == other.bufferFrames && this.bufferCapacityFrames == other.bufferCapacityFrames && this.minBufferFrames == other.minBufferFrames && this.readErrors == other.readErrors && this.captureDb == other.captureDb && this.engineErrors == other.engineErrors && Double.compare(this.gateShare, other.gateShare) == 0 && Intrinsics.areEqual(this.muter, other.muter) && this.keepSinging == other.keepSinging;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier chain in field order, with int overflow wrapping: each step adds one
        // field's hash and multiplies by 31. For example, from a model hash h, mono true gives
        // (h*31 + 1231)*31, and a null muter adds 0.
        int i = this.model.hashCode() * 31;
        int i1 = (Boolean.hashCode(this.mono) + i) * 31;
        int i2 = (Boolean.hashCode(this.tooSlow) + i1) * 31;
        int i3 = (Boolean.hashCode(this.monoForSpeed) + i2) * 31;
        // Double.hashCode hashes the bit pattern, which matches the Double.compare equality used
        // in equals.
        int i4 = (Double.hashCode(this.monoSpeedLow) + i3) * 31;
        int i5 = (Double.hashCode(this.monoSpeedHigh) + i4) * 31;
        int i6 = (Double.hashCode(this.overallAvgMs) + i5) * 31;
        int i7 = (Double.hashCode(this.overallAvgMsHigh) + i6) * 31;
        int i8 = (Double.hashCode(this.lateShare) + i7) * 31;
        int i9 = (Long.hashCode(this.lateHops) + i8) * 31;
        int i10 = (Long.hashCode(this.busyHops) + i9) * 31;
        int i11 = (Long.hashCode(this.hops) + i10) * 31;
        int i12 = (Integer.hashCode(this.underruns) + i11) * 31;
        int i13 = (Integer.hashCode(this.extraBufferHops) + i12) * 31;
        int i14 = (Integer.hashCode(this.trimmedHops) + i13) * 31;
        int i15 = (Integer.hashCode(this.keepHops) + i14) * 31;
        int i16 = (Integer.hashCode(this.bufferedMs) + i15) * 31;
        int i17 = (Integer.hashCode(this.bufferFrames) + i16) * 31;
        int i18 = (Integer.hashCode(this.bufferCapacityFrames) + i17) * 31;
        int i19 = (Integer.hashCode(this.minBufferFrames) + i18) * 31;
        int i20 = (Integer.hashCode(this.readErrors) + i19) * 31;
        int i21 = (Integer.hashCode(this.captureDb) + i20) * 31;
        int i22 = (Long.hashCode(this.engineErrors) + i21) * 31;
        int i23 = (Double.hashCode(this.gateShare) + i22) * 31;
        StatusInfo statusInfo = this.muter;
        int i24 = (i23 + (statusInfo == null ? 0 : statusInfo.hashCode())) * 31;
        return Boolean.hashCode(this.keepSinging) + i24;
    }

    @Override
    public final String toString() {
        // Lists the fields in declaration order under the label Health, appending each value as it
        // is, with no quoting.
        return "Health(model=" + this.model + ", mono=" + this.mono + ", tooSlow=" + this.tooSlow + ", monoForSpeed=" + this.monoForSpeed + "" + this.monoSpeedLow + "" + this.monoSpeedHigh + ", overallAvgMs=" + this.overallAvgMs + "" + this.overallAvgMsHigh + ", lateShare=" + this.lateShare + ", lateHops=" + this.lateHops + ", busyHops=" + this.busyHops + ", hops=" + this.hops + ", underruns=" + this.underruns + ", extraBufferHops=" + this.extraBufferHops + ", trimmedHops=" + this.trimmedHops + ", keepHops=" + this.keepHops + ", bufferedMs=" + this.bufferedMs + ", bufferFrames=" + this.bufferFrames + ", bufferCapacityFrames=" + this.bufferCapacityFrames + ", minBufferFrames=" + this.minBufferFrames + ", readErrors=" + this.readErrors + ", captureDb=" + this.captureDb + ", engineErrors=" + this.engineErrors + ", gateShare=" + this.gateShare + ", muter=" + this.muter + ", keepSinging=" + this.keepSinging + ")";
    }
}
