package org.fenmetor.app;

import static java.lang.Math.*;
import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.junit.Test;

public class PrayerTimesCalculatorTest {
    static final LocalDate DAY = LocalDate.of(2024, 6, 21);
    static final double LAT = 30.0444, LON = 31.2357; // Cairo
    static final ZoneId CAIRO = ZoneId.of("Africa/Cairo");

    // Sun's declination (rad) and equation of time (min) at UTC hour h of DAY: NOAA's Fourier series
    // (Spencer), independent of the calculator's almanac formulas.
    static double[] sun(double h) {
        double g = 2 * PI / 365 * (DAY.getDayOfYear() - 1 + (h - 12) / 24);
        double eqt = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) - 0.014615 * cos(2 * g) - 0.040849 * sin(2 * g));
        double decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g)
                + 0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g);
        return new double[]{decl, eqt};
    }

    // UTC hour of DAY when the sun is at altitude alt(decl) (rad), side -1 before noon, +1 after, 0 noon.
    static double at(int side, DoubleUnaryOperator alt) {
        double t = 12 - LON / 15, phi = toRadians(LAT);
        for (int i = 0; i < 5; i++) {
            double[] s = sun(t);
            double cosH = (sin(alt.applyAsDouble(s[0])) - sin(phi) * sin(s[0])) / (cos(phi) * cos(s[0]));
            t = 12 - s[1] / 60 - LON / 15 + (side == 0 ? 0 : side * toDegrees(acos(cosH)) / 15);
        }
        return t;
    }

    static void near(double utcHour, Instant actual) {
        double minutes = Duration.between(DAY.atStartOfDay(ZoneOffset.UTC).toInstant(), actual).getSeconds() / 60.0;
        assertEquals(utcHour * 60, minutes, 1.0);
    }

    @Test
    public void mwlTimesMatchHandComputedSunPositions() {
        Map<Prayer, Instant> t = PrayerTimesCalculator.computeTimes(DAY, LAT, LON, CAIRO, 0, 0).times;
        near(at(-1, d -> toRadians(-18)), t.get(Prayer.FAJR));
        near(at(-1, d -> toRadians(-0.833)), t.get(Prayer.SUNRISE));
        near(at(0, d -> 0), t.get(Prayer.DHUHR));
        near(at(1, d -> atan(1 / (1 + tan(abs(toRadians(LAT) - d))))), t.get(Prayer.ASR));
        near(at(1, d -> toRadians(-0.833)), t.get(Prayer.MAGHRIB));
        near(at(1, d -> toRadians(-17)), t.get(Prayer.ISHA));
        // Hanafi asr: shadow twice the object's length.
        near(at(1, d -> atan(1 / (2 + tan(abs(toRadians(LAT) - d))))),
                PrayerTimesCalculator.computeTimes(DAY, LAT, LON, CAIRO, 0, 1).times.get(Prayer.ASR));
    }

    @Test
    public void offsetsAndFixedIshaFollowPrayerOrder() {
        Map<Prayer, Instant> mwl = PrayerTimesCalculator.computeTimes(DAY, LAT, LON, CAIRO, 0, 0).times;
        // turkey is mwl's angles plus the offsets {0, -7, 5, 4, 7, 0}, indexed by Prayer.ordinal().
        Map<Prayer, Instant> turkey = PrayerTimesCalculator.computeTimes(DAY, LAT, LON, CAIRO, 10, 0).times;
        int[] offsets = {0, -7, 5, 4, 7, 0};
        for (Prayer p : Prayer.values()) {
            assertEquals(p.key, offsets[p.ordinal()], Duration.between(mwl.get(p), turkey.get(p)).toMinutes());
        }
        // umm_al_qura: isha 90 minutes after maghrib, 120 in Ramadan (1445 ran from 11 March 2024).
        for (LocalDate day : new LocalDate[]{DAY, LocalDate.of(2024, 3, 20)}) {
            Map<Prayer, Instant> uq = PrayerTimesCalculator.computeTimes(day, 21.4225, 39.8262, ZoneId.of("Asia/Riyadh"), 3, 0).times;
            assertEquals(day == DAY ? 90 : 120, Duration.between(uq.get(Prayer.MAGHRIB), uq.get(Prayer.ISHA)).toMinutes());
        }
    }
}
