/*
 * Computes one day's six sun-based times for a location, namely Fajr, sunrise, Dhuhr, Asr, Maghrib
 * and Isha, and returns them as instants in a DailyPrayerTimes. All work is in fractional hours
 * after UTC midnight of the date, using SolarCalculator. Estimates start from rough guesses and
 * are refined over three passes. Fajr, Maghrib and Isha are capped to a share of the night so that
 * high latitudes still get a value. It returns null when sunrise, sunset, Dhuhr or Asr cannot be
 * computed.
 */
package org.fenmetor.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.enums.EnumEntries;
import kotlin.ranges.RangesKt;

import prayer.DailyPrayerTimes;
import core.ResultHelper;

public abstract class PrayerTimesCalculator {
    public static final List calculationMethods = CollectionsKt.listOf(new CalcParams[]{new CalcParams("mwl", 18.0d, 17.0d, null, 120), new CalcParams("isna", 15.0d, 15.0d, null, 120), new CalcParams("egypt", 19.5d, 17.5d, null, 120), new CalcParams("umm_al_qura", 18.5d, 0.0d, null, 96), new CalcParams("karachi", 18.0d, 18.0d, null, 120), new CalcParams("tehran", 17.7d, 14.0d, null, 88), new CalcParams("gulf", 19.5d, 0.0d, null, 112), new CalcParams("kuwait", 18.0d, 17.5d, null, 120), new CalcParams("qatar", 18.0d, 0.0d, null, 112), new CalcParams("singapore", 20.0d, 18.0d, new int[]{0, 0, 1, 0, 0, 0}, 56), new CalcParams("turkey", 18.0d, 17.0d, new int[]{0, -7, 5, 4, 7, 0}, 56), new CalcParams("france", 12.0d, 12.0d, null, 120), new CalcParams("morocco", 19.0d, 17.0d, new int[]{0, -3, 5, 0, 5, 0}, 56), new CalcParams("indonesia", 20.0d, 18.0d, new int[]{2, -2, 2, 2, 2, 2}, 56), new CalcParams("malaysia", 18.0d, 18.0d, new int[]{2, 0, 2, 2, 2, 2}, 56), new CalcParams("dubai", 18.2d, 18.2d, new int[]{0, -3, 3, 3, 3, 0}, 56)});
    public static final List prayers = CollectionsKt.listOf(new Prayer[]{Prayer.FAJR, Prayer.DHUHR, Prayer.ASR, Prayer.MAGHRIB, Prayer.ISHA});

    public static DailyPrayerTimes computeTimes(LocalDate date, double latitude, double longitude, ZoneId timezone, int calculationMethodIndex, int mathhabIndex) {
        List methods = calculationMethods;
        // Out-of-range indexes are clamped: -1 selects the first method and 99 selects the last
        // (index 15).
        CalcParams calculationMethod = (CalcParams) methods.get(RangesKt.coerceIn(calculationMethodIndex, 0, methods.size() - 1));
        SolarCalculator solarCalculator = new SolarCalculator(date, latitude, longitude);
        // Shadow length factor used for Asr
        double shadowFactor = mathhabIndex == 1 ? 2.0d : 1.0d;
        // Converts local mean time to UTC hours. For longitude 30°E, zoneShift is -2, so the first
        // Dhuhr guess is 10.0.
        double zoneShift = -longitude / 15.0d;
        double maghrib = zoneShift + 18.0d;
        double sunset = maghrib;
        double fajr = 5.0d + zoneShift;
        double sunrise = zoneShift + 6.0d;
        double dhuhr = zoneShift + 12.0d;
        double isha = sunset;
        double asr = zoneShift + 13.0d;
        // Each pass recomputes the times from the previous estimates
        for (int i = 0; i < 3; i++) {
            dhuhr = solarCalculator.solarNoon(dhuhr);
            // Fajr is solar noon minus the hour angle at fajrAngle below the horizon. It becomes
            // NaN where the sun never sinks that far.
            fajr = solarCalculator.solarNoon(fajr) - solarCalculator.hourAngle(fajr, calculationMethod.fajrAngle);
            // 0.833° below the horizon is the usual sunrise and sunset altitude, allowing for
            // refraction and the sun's radius.
            sunrise = solarCalculator.solarNoon(sunrise) - solarCalculator.hourAngle(sunrise, 0.833d);
            double asrNoon = solarCalculator.solarNoon(asr);
            double declination = ((Number) solarCalculator.sunPosition(asr).getFirst()).doubleValue();
            double latitudeRad = solarCalculator.latitudeRad;
            // The Asr altitude is where a shadow equals shadowFactor plus the noon shadow,
            // tan(|latitude − declination|). sinAltitude is the sine of that altitude.
            double sinAltitude = Math.sin(Math.atan(1.0d / (Math.tan(Math.abs(latitudeRad - declination)) + shadowFactor)));
            double sinLatitude = Math.sin(latitudeRad);
            double numerator = sinAltitude - Math.sin(declination) * sinLatitude;
            double cosLatitude = Math.cos(latitudeRad);
            double cosHourAngle = numerator / (Math.cos(declination) * cosLatitude);
            // A cosine outside [-1, 1] means the sun never reaches the Asr altitude, so Asr
            // becomes NaN and the method later returns null.
            asr = asrNoon + (!(cosHourAngle < -1.0d) && !(cosHourAngle > 1.0d) ? Math.toDegrees(Math.acos(cosHourAngle)) / 15.0d : Double.NaN);
            double sunsetNoon = solarCalculator.solarNoon(sunset);
            sunset = solarCalculator.hourAngle(sunset, 0.833d) + sunsetNoon;
            double maghribAngle = calculationMethod.maghribAngle;
            // A non-positive maghribAngle ties Maghrib to sunset.
            if (maghribAngle > 0.0d) {
                double maghribNoon = solarCalculator.solarNoon(maghrib);
                maghrib = solarCalculator.hourAngle(maghrib, maghribAngle) + maghribNoon;
            } else {
                maghrib = sunset;
            }
            // The angle-based Isha is only refined when the method uses no fixed minute delay.
            if (calculationMethod.ishaMinutes == 0) {
                double ishaNoon = solarCalculator.solarNoon(isha);
                isha = solarCalculator.hourAngle(isha, calculationMethod.ishaAngle) + ishaNoon;
            }
            // These NaN fallbacks give the next pass a usable time to evaluate the sun at.
            if (Double.isNaN(fajr) && !Double.isNaN(sunrise)) {
                fajr = sunrise;
            }
            if (Double.isNaN(isha) && !Double.isNaN(sunset)) {
                isha = sunset;
            }
            if (Double.isNaN(maghrib) && !Double.isNaN(sunset)) {
                maghrib = sunset;
            }
        }
        if (Double.isNaN(sunrise) || Double.isNaN(sunset) || Double.isNaN(dhuhr) || Double.isNaN(asr)) {
            return null;
        }
        // Fajr is recomputed once more from the last estimate. A NaN result is replaced by the
        // night cap below.
        double fajrTime = solarCalculator.solarNoon(fajr) - solarCalculator.hourAngle(fajr, calculationMethod.fajrAngle);
        int ishaMinutes = calculationMethod.ishaMinutes;
        if (ishaMinutes == 0) {
            isha = solarCalculator.solarNoon(isha) + solarCalculator.hourAngle(isha, calculationMethod.ishaAngle);
        }
        double maghribAngle = calculationMethod.maghribAngle;
        if (maghribAngle > 0.0d) {
            double maghribNoon = solarCalculator.solarNoon(maghrib);
            maghrib = solarCalculator.hourAngle(maghrib, maghribAngle) + maghribNoon;
        }
        // The night length is in hours. For sunrise at 4.0 and sunset at 20.0 it is 8.0.
        double night = 24.0d - (sunset - sunrise);
        // At high latitudes the twilight times are capped to a portion of the night
        double fajrPortion = (calculationMethod.fajrAngle / 60.0d) * night;
        if (Double.isNaN(fajrTime) || sunrise - fajrTime > fajrPortion) {
            fajrTime = sunrise - fajrPortion;
        }
        if (maghribAngle > 0.0d) {
            double maghribPortion = (maghribAngle / 60.0d) * night;
            if (Double.isNaN(maghrib) || maghrib - sunset > maghribPortion) {
                maghrib = sunset + maghribPortion;
            }
        }
        double ishaTime;
        // Isha is a fixed delay after Maghrib. During Hijri month 9 the Ramadan delay is used when
        // the method has one, and a failed Hijri conversion counts as outside Ramadan. A delay of
        // 90 minutes adds 1.5 h.
        if (ishaMinutes > 0) {
            int minutes;
            if (calculationMethod.ramadanIshaMinutes > 0) {
                Object isRamadan;
                try {
                    isRamadan = HijrahDate.from(date).get(ChronoField.MONTH_OF_YEAR) == 9;
                } catch (Throwable e) {
                    isRamadan = kotlin.ResultKt.createFailure(e);
                }
                Boolean fallback = Boolean.FALSE;
                if ((Boolean) (ResultHelper.isFailure(isRamadan) ? fallback : isRamadan)) {
                    minutes = calculationMethod.getRamadanIshaMinutes();
                } else {
                    minutes = calculationMethod.getIshaMinutes();
                }
            } else {
                minutes = calculationMethod.getIshaMinutes();
            }
            ishaTime = minutes / 60.0d + maghrib;
        } else {
            // The angle-based Isha gets the same night cap as Fajr, applied after sunset.
            double ishaPortion = (calculationMethod.getIshaAngle() / 60.0d) * night;
            ishaTime = Double.isNaN(isha) || isha - sunset > ishaPortion ? sunset + ishaPortion : isha;
        }
        // The array is indexed by Prayer.ordinal() below, so the enum must declare its entries in
        // this same order, and so must each method's offsets array.
        double[] times = {fajrTime, sunrise, dhuhr, asr, maghrib, ishaTime};
        Instant midnight = date.atStartOfDay(ZoneOffset.UTC).toInstant();
        EnumEntries entries = Prayer.getEntries();
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10)), 16);
        LinkedHashMap map = new LinkedHashMap<>(capacity);
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            Prayer prayer = (Prayer) next;
            // Each time is rounded to whole minutes, then the method's minute offset is added. For
            // example, 4.5 h gives 270 min; an offset of -7 gives 263 min, which is 15780 s after
            // UTC midnight.
            map.put(next, midnight.plusSeconds(((long) Math.rint(times[prayer.ordinal()] * 60.0d) + calculationMethod.getOffsets()[prayer.ordinal()]) * 60));
        }
        LocalDate dhuhrDate = ((Instant) MapsKt.getValue(map, Prayer.DHUHR)).atZone(timezone).toLocalDate();
        // If Dhuhr falls on a different local date in the requested zone, every instant moves by
        // whole days. A local Dhuhr on the previous day gives dayShift 1, which adds 86400 s to
        // each time.
        long dayShift = date.toEpochDay() - dhuhrDate.toEpochDay();
        // Keep all times on the requested local date
        if (dayShift != 0L) {
            LinkedHashMap shifted = new LinkedHashMap<>(MapsKt.mapCapacity(map.size()));
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                shifted.put(entry.getKey(), ((Instant) entry.getValue()).plusSeconds(86400 * dayShift));
            }
            map = shifted;
        }
        return new DailyPrayerTimes(date, timezone, map);
    }
}
