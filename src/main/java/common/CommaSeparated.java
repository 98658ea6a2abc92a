package common;

import java.util.LinkedHashSet;
import java.util.Set;

/** The app's comma-separated lists ("filter_off_apps", "blur_off_apps", "sms_sent"). */
public final class CommaSeparated {
    /** The trimmed, non-blank entries of a comma-separated list, in order; empty for null. */
    public static Set<String> parseSet(String text) {
        Set<String> set = new LinkedHashSet<>();
        if (text == null) return set;
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) set.add(part.trim());
        }
        return set;
    }
}
