package com.welrelix.shield.services;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

import kotlin.collections.ArraysKt;

/**
 * Approximate sunset and festival-window checks for one fixed location, using the Asia/Jerusalem
 * zone for local dates.
 */
public final class Zmanim {

    public static final Zmanim INSTANCE = new Zmanim();

    private Zmanim() {
    }

    /**
     * Dates are local "yyyy-MM-dd" strings and must match the format produced by localDate
     * exactly; dates outside this set are never treated as listed.
     */
    private static final Set<String> YOM_TOV_IL = ArraysKt.toSet(new String[]{"2026-04-02", "2026-04-08", "2026-05-22", "2026-09-12", "2026-09-13", "2026-09-21", "2026-09-26", "2026-10-03", "2027-04-22", "2027-04-28", "2027-06-11", "2027-10-02", "2027-10-03", "2027-10-11", "2027-10-16", "2027-10-23", "2028-04-11", "2028-04-17", "2028-05-31", "2028-09-21", "2028-09-22", "2028-09-30", "2028-10-05", "2028-10-12", "2029-03-31", "2029-04-06", "2029-05-20", "2029-09-10", "2029-09-11", "2029-09-19", "2029-09-24", "2029-10-01", "2030-04-18", "2030-04-24", "2030-06-07", "2030-09-28", "2030-09-29", "2030-10-07", "2030-10-12", "2030-10-19", "2031-04-08", "2031-04-14", "2031-05-28", "2031-09-18", "2031-09-19", "2031-09-27", "2031-10-02", "2031-10-09"});

    private static final double LAT = 31.778;

    private static final double LNG = 35.235;

    /**
     * Sun zenith in degrees used for sunset; sunsetMillis repeats the literal values of LAT, LNG
     * and ZENITH, so a change here alone has no effect there.
     */
    private static final double ZENITH = 90.833;

    /**
     * month is 1-based here; the Calendar field 6 is day of year, so 2026-02-01 gives 32.
     */
    private final int dayOfYear(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.get(6);
    }

    private final double sinD(double x) {
        return Math.sin(Math.toRadians(x));
    }

    private final double cosD(double x) {
        return Math.cos(Math.toRadians(x));
    }

    private final double tanD(double x) {
        return Math.tan(Math.toRadians(x));
    }

    private final double asinD(double x) {
        return Math.toDegrees(Math.asin(x));
    }

    private final double acosD(double x) {
        return Math.toDegrees(Math.acos(x));
    }

    private final double atanD(double x) {
        return Math.toDegrees(Math.atan(x));
    }

    private final double norm360(double a) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and needs +360 to give 330.
        double r = a % (double) 360.0f;
        return r < ((double) 0.0f) ? r + (double) 360.0f : r;
    }

    private final double norm24(double h) {
        double x = h % (double) 24.0f;
        return x < ((double) 0.0f) ? x + (double) 24.0f : x;
    }

    /**
     * Returns "" on any failure, which matches no listed date.
     */
    private final String localDate(long utcMillis) {
        try {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
            c.setTimeInMillis(utcMillis);
            Object[] objArr = new Object[3];
            objArr[0] = c.get(1);
            objArr[1] = c.get(2) + 1;
            objArr[2] = c.get(5);
            return String.format("%04d-%02d-%02d", Arrays.copyOf(objArr, 3));
        } catch (Exception e) {
            return "";
        }
    }

    // Approximate sunset in Jerusalem for the local date of utcMillis; null when the sun does not set that day
    public final Long sunsetMillis(long utcMillis) {
        try {
            Calendar local = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
            local.setTimeInMillis(utcMillis);
            int year = local.get(1);
            int month = local.get(2);
            int day = local.get(5);
            int doy = dayOfYear(year, month + 1, day);
            // Adds a fixed fraction of a day to the day of year to approximate the time of sunset.
            double approxTime = ((double) doy) + 0.652125d;
            double M = (0.9856d * approxTime) - 3.289d;
            double L = M + (sinD(M) * 1.916d) + (sinD((double) 2.0f * M) * 0.02d) + 282.634d;
            double L2 = norm360(L);
            // atan only returns -90..90 degrees, so RA is moved into the same 90-degree quadrant
            // as L below.
            double RA = norm360(atanD(tanD(L2) * 0.91764d));
            double Lquadrant = Math.floor(L2 / (double) 90.0f) * (double) 90.0f;
            double RAquadrant = Math.floor(RA / (double) 90.0f) * (double) 90.0f;
            // Dividing by 15 converts degrees to hours (360 / 24).
            double RA2 = (RA + (Lquadrant - RAquadrant)) / (double) 15.0f;
            double sinDec = 0.39782d * sinD(L2);
            double cosDec = cosD(asinD(sinDec));
            double cosH = (cosD(90.833d) - (sinD(31.778d) * sinDec)) / (cosDec * cosD(31.778d));
            // Outside [-1, 1] acos is undefined, meaning no sunset on that date at this latitude.
            if (cosH > 1.0d || cosH < (-1.0d)) {
                return null;
            }
            double H = acosD(cosH) / (double) 15.0f;
            double T = (H + RA2) - (0.06571d * approxTime) - 6.622d;
            // Longitude 35.235 / 15 is about 2.35 hours east of UTC, subtracted to get UT; norm24
            // wraps the result into 0..24.
            double UT = norm24(T - (35.235d / 15.0d));
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            // UT is added to UTC midnight of the local calendar date, not to local midnight.
            utc.set(year, month, day, 0, 0, 0);
            return Long.valueOf(utc.getTimeInMillis() + ((long) (UT * ((double) 3600000.0f))));
        } catch (Exception e) {
            return null;
        }
    }

    // True when utcMillis lies between the sunset before a listed date (minus the first margin)
    // and the sunset on that date (plus the second margin); today's and tomorrow's dates are checked
    public final boolean isYomTovWindow(long utcMillis, long minutesBefore, long minutesAfter) {
        // Checking the next day too catches the evening before a listed date, when its window has
        // already begun.
        long tomorrow = utcMillis + 86400000L;
        try {
            long[] days = {utcMillis, tomorrow};
            for (long v : days) {
                String date = localDate(v);
                if (YOM_TOV_IL.contains(date)) {
                    // The day before v supplies the sunset that opens the window.
                    long bStart = v - 86400000L;
                    Long endS = sunsetMillis(bStart);
                    if (endS == null) {
                        // A missing sunset skips this date instead of failing the whole check.
                        continue;
                    } else {
                        // Margins are subtracted from and added to millisecond values, so callers
                        // must pass milliseconds despite the parameter names.
                        long bStart2 = endS.longValue() - minutesBefore;
                        Long endS2 = sunsetMillis(v);
                        if (endS2 == null) {
                            continue;
                        } else {
                            long bEnd = endS2.longValue() + minutesAfter;
                            if (bStart2 <= utcMillis && utcMillis <= bEnd) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
