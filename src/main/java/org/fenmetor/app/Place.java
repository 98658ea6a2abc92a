package org.fenmetor.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.ZoneId;
import java.util.Locale;

/** A place to compute prayer times for: an optional registry entry, coordinates and a time zone. */
public final class Place {

    /** The registry entry this place comes from, or {@code null}. */
    public final @Nullable City registry;
    public final double latitude;
    public final double longitude;
    public final @NonNull ZoneId zone;

    /**
     * nameEn is accepted but not stored.
     */
    public Place(@Nullable String nameEn, @Nullable City registry,
                 double latitude, double longitude, @NonNull ZoneId zone) {
        this.registry = registry;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zone = zone;
    }

    /** How this place is written on screen: the registry entry's label, else the coordinates. */
    public @NonNull String labelFor(@NonNull String code) {
        City r = registry;
        if (r != null) {
            String name = r.nameFor(code);
            if (name != null) return name;
        }
        // Locale.ROOT keeps a dot as decimal separator, e.g. 1.5, -2.25 gives "1.5000, -2.2500".
        return String.format(Locale.ROOT, "%.4f, %.4f", latitude, longitude);
    }

}
