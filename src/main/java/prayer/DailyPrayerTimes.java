package prayer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;

import org.fenmetor.app.Prayer;

/** One local date's prayer times for a place, each Prayer's instant in Prayer order. */
public final class DailyPrayerTimes {
    public final LocalDate date;
    public final ZoneId zone;
    public final LinkedHashMap<Prayer, Instant> times;

    public DailyPrayerTimes(LocalDate date, ZoneId zone, LinkedHashMap<Prayer, Instant> times) {
        this.date = date;
        this.zone = zone;
        this.times = times;
    }
}
