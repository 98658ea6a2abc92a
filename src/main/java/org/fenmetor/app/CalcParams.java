package org.fenmetor.app;

public final class CalcParams {

    public final String name;
    public final double fajrAngle;
    public final double ishaAngle;
    public final int ishaMinutes;
    public final int ramadanIshaMinutes;
    public final double maghribAngle;
    public final int[] offsets;

    /**
     * A set bit in defaults selects zero: 0x40 gives six zero offsets, 8 gives ishaMinutes 0, 0x10 gives
     * ramadanIshaMinutes 0 and 0x20 gives maghribAngle 0.0. Defaults 0 give ishaMinutes 90, ramadanIshaMinutes
     * 120, maghribAngle 4.5 and the given offsets.
     */
    public CalcParams(String name, double fajrAngle, double ishaAngle, int[] offsets, int defaults) {
        int[] resolvedOffsets = (defaults & 0x40) != 0 ? new int[6] : offsets;
        int resolvedIshaMinutes = (defaults & 8) != 0 ? 0 : 90;
        int resolvedRamadanIshaMinutes = (defaults & 0x10) == 0 ? 120 : 0;
        double resolvedMaghribAngle = (defaults & 0x20) != 0 ? 0.0 : 4.5;
        this.name = name;
        this.fajrAngle = fajrAngle;
        this.ishaAngle = ishaAngle;
        this.ishaMinutes = resolvedIshaMinutes;
        this.ramadanIshaMinutes = resolvedRamadanIshaMinutes;
        this.maghribAngle = resolvedMaghribAngle;
        this.offsets = resolvedOffsets;
    }

    public final double getIshaAngle() {
        return ishaAngle;
    }

    public final int getIshaMinutes() {
        return ishaMinutes;
    }

    public final int getRamadanIshaMinutes() {
        return ramadanIshaMinutes;
    }

    public final int[] getOffsets() {
        return offsets;
    }
}
