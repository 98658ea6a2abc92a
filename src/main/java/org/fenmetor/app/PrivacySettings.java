package org.fenmetor.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which settings the PIN lock and the protect delay guard. Only a change that weakens the
 * filter is gated: turning a cover or mute off, turning keep_singing on, lowering
 * blur_strictness or protect_delay_minutes, or adding an app to an off list. Tightening is free.
 */
public final class PrivacySettings {
    public static final Set<String> guardedKeys = new HashSet<>(Arrays.asList("mute_women_singing", "blur_women",
            "blur_nudity", "blur_fail_cover", "silence_unfilterable", "keep_singing", "blur_strictness",
            "protect_delay_minutes", "filter_off_apps", "blur_off_apps"));

    /**
     * The guarded key's value in the form it is stored and parked in, or null when the key is not
     * guarded or the value does not fit it. A package list becomes its names joined with commas,
     * so a parked list compares equal to the same list sent again.
     */
    public static Object validate(String key, Object value) {
        if (!guardedKeys.contains(key)) {
            return null;
        }
        switch (key) {
            case "blur_strictness":
            case "protect_delay_minutes": {
                int max = key.equals("blur_strictness") ? 2 : 1440;
                return value instanceof Integer && (Integer) value >= 0 && (Integer) value <= max ? value : null;
            }
            case "filter_off_apps":
            case "blur_off_apps":
                return value instanceof String ? String.join(",", common.CommaSeparated.parseSet((String) value)) : null;
            default:
                return value instanceof Boolean ? value : null;
        }
    }

    /**
     * The gate for changing key from current to value. A guarded key with a value that does not
     * fit is gated too: it is refused only after the gate.
     */
    public static Gate evaluate(String key, Object current, Object value, boolean hasPin, int delayMinutes) {
        Object checked = validate(key, value);
        boolean weakens;
        if (!guardedKeys.contains(key)) {
            weakens = false;
        } else if (checked == null) {
            weakens = true;
        } else if (checked instanceof Integer) {
            weakens = (Integer) checked < (current instanceof Integer ? (Integer) current : 0);
        } else if (checked instanceof String) {
            weakens = !common.CommaSeparated.parseSet(current instanceof String ? (String) current : "")
                    .containsAll(common.CommaSeparated.parseSet((String) checked));
        } else {
            // keep_singing lets more through when on; the other switches when off.
            weakens = checked.equals(key.equals("keep_singing")) && !checked.equals(current != null ? current : Boolean.FALSE);
        }
        return new Gate(weakens && hasPin, weakens && delayMinutes > 0);
    }
}
