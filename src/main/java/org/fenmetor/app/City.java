package org.fenmetor.app;

import androidx.annotation.NonNull;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

/**
 * One entry of the bundled registry: an id, a country code, coordinates, a time zone and localized names.
 */
public final class City {

    public final @NonNull String id;
    public final @NonNull String countryCode;
    public final double latitude;
    public final double longitude;
    /** The entry's time zone id. */
    public final @NonNull String timeZone;
    /** Localized labels, keyed by app language code (see {@link #nameFor}). */
    public final @NonNull LinkedHashMap<String, String> names;

    /** The time zone, resolved on first use. */
    public final @NonNull Lazy<ZoneId> zone;

    public City(@NonNull String id, @NonNull String countryCode, double latitude, double longitude,
                    @NonNull String timeZone, @NonNull LinkedHashMap<String, String> names) {
        this.id = id;
        this.countryCode = countryCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZone = timeZone;
        this.names = names;
        // ZoneId.of throws for an unknown id; that happens on first use of zone, not when the
        // entry is built.
        zone = LazyKt.lazy(() -> ZoneId.of(this.timeZone));
    }

    /**
     * The label for the app's language {@code code}: its own if not empty, else for Malay the Indonesian
     * one if not empty, else the English one (throws if there is no English entry at all).
     */
    public String nameFor(@NonNull String code) {
        String exact = names.get(code);
        if (exact != null && !exact.isEmpty()) return exact;
        // Only Malay falls back to Indonesian; other languages go straight to English.
        String indonesian = code.equals("ms") ? names.get("id") : null;
        if (indonesian != null && !indonesian.isEmpty()) return indonesian;
        String english = names.get("en");
        // A present "en" key mapped to null is returned as null instead of throwing.
        if (english == null && !names.containsKey("en")) {
            throw new NoSuchElementException("Key en is missing in the map.");
        }
        return english;
    }
}
