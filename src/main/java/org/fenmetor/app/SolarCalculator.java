/*
 * Computes low-precision solar positions for one date and location. sunPosition gives the sun's
 * declination and equation of time from days since J2000. hourAngle and solarNoon build on it to
 * turn a target altitude into hours. Every time argument and result is in fractional hours after
 * UTC midnight of the date, so callers can feed results back in as the next estimate.
 */
package org.fenmetor.app;

import java.time.LocalDate;

import kotlin.Pair;

public final class SolarCalculator {
    /**
     * Fixed at midnight UTC of the date. The hour of interest is added in sunPosition.
     */
    public final double julianDay;
    public final double latitudeRad;
    public final double longitude;

    public SolarCalculator(LocalDate date, double latitude, double longitude) {
        this.latitudeRad = Math.toRadians(latitude);
        this.longitude = longitude;
        long epochDay = date.toEpochDay();
        // Julian day at midnight UTC of the given date
        this.julianDay = epochDay + 2440587.5d;
    }

    // Hours between solar noon and the moment the sun stands at -angleDeg altitude; NaN if it never does
    public final double hourAngle(double time, double angleDeg) {
        // The declination is taken at the given time, so a better time estimate gives a better
        // angle.
        double declination = ((Number) sunPosition(time).getFirst()).doubleValue();
        double sinAltitude = -Math.sin(Math.toRadians(angleDeg));
        double latitude = this.latitudeRad;
        // Cosine of the hour angle at which the sun's altitude is −angleDeg, from the spherical
        // relation of latitude, declination and altitude.
        double cosHourAngle = (sinAltitude - (Math.sin(declination) * Math.sin(latitude))) / (Math.cos(declination) * Math.cos(latitude));
        if (cosHourAngle < -1.0d || cosHourAngle > 1.0d) {
            return Double.NaN;
        }
        return Math.toDegrees(Math.acos(cosHourAngle)) / 15.0d;
    }

    public final double solarNoon(double time) {
        // Noon in UTC hours is 12 minus the equation of time minus longitude/15. For longitude
        // 30°E and an equation of 0.1 h that is 9.9.
        return (12.0d - ((Number) sunPosition(time).getSecond()).doubleValue()) - (this.longitude / 15.0d);
    }

    // Returns the sun's declination (radians) and the equation of time (hours)
    public final Pair sunPosition(double time) {
        // A NaN estimate is evaluated as 12 h, so a failed earlier step still yields a position.
        // The result counts days from J2000 (Julian day 2451545.0).
        double days = (Double.isNaN(time) ? 12.0d : time) / 24.0d + this.julianDay - 2451545.0d;
        double meanAnomaly = 0.98560028d * days + 357.529d;
        // Angles are reduced to [0, 360) before use.
        double meanAnomalyRad = Math.toRadians(meanAnomaly - Math.floor(meanAnomaly / 360.0d) * 360.0d);
        double meanLongitude = 0.98564736d * days + 280.459d;
        double meanLongitudeNorm = meanLongitude - Math.floor(meanLongitude / 360.0d) * 360.0d;
        double withCenter = Math.sin(meanAnomalyRad) * 1.915d + meanLongitudeNorm;
        double eclipticLongitude = Math.sin(2 * meanAnomalyRad) * 0.02d + withCenter;
        double eclipticRad = Math.toRadians(eclipticLongitude - Math.floor(eclipticLongitude / 360.0d) * 360.0d);
        // Obliquity of the ecliptic, decreasing slowly with days since J2000.
        double obliquityRad = Math.toRadians(23.439d - days * 3.6E-7d);
        double cosObliquity = Math.cos(obliquityRad);
        double rightAscension = Math.toDegrees(Math.atan2(Math.sin(eclipticRad) * cosObliquity, Math.cos(eclipticRad))) / 15.0d;
        double equation = meanLongitudeNorm / 15.0d - (rightAscension - Math.floor(rightAscension / 24.0d) * 24.0d);
        // Wraps the equation of time into [-12, 12) hours, so a difference near 24 h becomes a
        // small signed one.
        double equationNorm = equation - Math.floor((12.0d + equation) / 24.0d) * 24.0d;
        double sinObliquity = Math.sin(obliquityRad);
        Double declination = Math.asin(Math.sin(eclipticRad) * sinObliquity);
        Double equationOfTime = equationNorm;
        // Callers read first as the declination and second as the equation of time.
        return new Pair(declination, equationOfTime);
    }
}
