/*
 * Immutable value for one battery reading: a nullable percent, a charging flag and tenthsC.
 * equals, hashCode and toString all cover these same three fields, so equal readings always hash
 * alike.
 */
package org.fenmetor.app;

/**
 * A battery reading.
 *
 * percent may be null.
 */
public final class BatteryState {
    /**
     * Null is allowed. equals compares it with Objects.equals, so two null percents count as
     * equal.
     */
    public final Double percent;
    public final boolean charging;
    public final int tenthsC;

    public BatteryState(Double percent, boolean charging, int tenthsC) {
        this.percent = percent;
        this.charging = charging;
        this.tenthsC = tenthsC;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BatteryState)) {
            return false;
        }
        BatteryState other = (BatteryState) o;
        if (!java.util.Objects.equals(percent, other.percent)) {
            return false;
        }
        if (charging != other.charging) {
            return false;
        }
        return tenthsC == other.tenthsC;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with multiplier 31, and a null percent counts as 0. Example:
        // null, false, 5 gives (0 + 1237) * 31 + 5 = 38352.
        int result = (percent == null ? 0 : percent.hashCode()) * 31;
        result = (Boolean.hashCode(charging) + result) * 31;
        return Integer.hashCode(tenthsC) + result;
    }

    @Override
    public String toString() {
        return "Battery(percent=" + percent + ", charging=" + charging + ", tenthsC=" + tenthsC + ")";
    }
}
