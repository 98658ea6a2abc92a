package org.fenmetor.app;

public final class CalcParams {

    public final String name;
    public final double baseValue;
    public final double angle;
    public final int delay;
    public final int duration;
    public final double tolerance;
    public final int[] offsets;

    /**
     * A set bit in defaults selects zero: 0x40 gives six zero offsets, 8 gives delay 0, 0x10 gives
     * duration 0 and 0x20 gives tolerance 0.0. With defaults 0 the values are delay 90, duration
     * 120, tolerance 4.5 and the given offsets.
     */
    public CalcParams(String name, double baseValue, double angle, int[] offsets, int defaults) {
        int[] resolvedOffsets = (defaults & 0x40) != 0 ? new int[6] : offsets;
        int resolvedDelay = (defaults & 8) != 0 ? 0 : 90;
        int resolvedDuration = (defaults & 0x10) == 0 ? 120 : 0;
        double resolvedTolerance = (defaults & 0x20) != 0 ? 0.0 : 4.5;
        this.name = name;
        this.baseValue = baseValue;
        this.angle = angle;
        this.delay = resolvedDelay;
        this.duration = resolvedDuration;
        this.tolerance = resolvedTolerance;
        this.offsets = resolvedOffsets;
    }

    public final double getAngle() {
        return angle;
    }

    public final int getDelay() {
        return delay;
    }

    public final int getDuration() {
        return duration;
    }

    public final int[] getOffsets() {
        return offsets;
    }
}
