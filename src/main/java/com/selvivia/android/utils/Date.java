/*
 * Turns server timestamps into elapsed time. Every method goes through calculateTimePassedInMilis,
 * which parses the timestamp with Joda's ISO parser and subtracts it from the current clock; the
 * others then divide by fixed durations or pick a label. A timestamp in the future gives a
 * negative difference, which only the short label clamps.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.selvivia.android.R;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Time passed since the server's ISO 8601 timestamps (such as 2015-06-01T12:30:00.000Z), as
 * numbers or as labels. A missing or unreadable timestamp throws IllegalArgumentException.
 */
public class Date {

    /**
     * Durations in milliseconds, each built from the one before: DAY is 86400000 and WEEK is
     * 604800000.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    /**
     * Milliseconds from the timestamp until now.
     */
    public static long calculateTimePassedInMilis(String isoDate) {
        if (isoDate == null) {
            throw new IllegalArgumentException("No date");
        }
        // Each call reads the clock afresh, so two calls on the same timestamp can differ by the
        // time that passed between them.
        return System.currentTimeMillis() - ISODateTimeFormat.dateTimeParser().parseMillis(isoDate);
    }

    /** Whole minutes since the timestamp. */
    public static long calculateTimePassedInMins(String isoDate) {
        // Integer division truncates toward zero: 119 seconds gives 1, and -90 seconds (a future
        // timestamp) gives -1.
        return calculateTimePassedInMilis(isoDate) / MINUTE;
    }

    /** Whole days since the timestamp. */
    public static long calculateTimePassedInDays(String isoDate) {
        // Truncates the same way, so 47 hours gives 1.
        return calculateTimePassedInMilis(isoDate) / DAY;
    }

    /**
     * A label such as "5 minutes ago" or "2 days ago", in the device's language.
     */
    public static String calculateTimePassed(Context context, String isoDate) {
        long now = System.currentTimeMillis();
        // Recovers the timestamp as now minus the elapsed time, so it is off only by the time
        // between the two clock reads. MINUTE_IN_MILLIS makes minutes the smallest unit shown.
        long time = now - calculateTimePassedInMilis(isoDate);
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * A short label: "now" under a minute, then minutes, hours, days and weeks, such as "5m".
     */
    public static String calculateTimePassedShort(Context context, String isoDate) {
        // Clamped at 0, so a future timestamp reads as now. Each bound is exclusive: exactly 60000
        // ms gives 1 minute, 90 minutes (5400000 ms) gives 1 hour, and 10 days falls through to
        // weeks as 1.
        long passed = Math.max(0, calculateTimePassedInMilis(isoDate));
        if (passed < MINUTE) {
            return context.getString(R.string.time_short_now);
        } else if (passed < HOUR) {
            return context.getString(R.string.time_short_minutes, passed / MINUTE);
        } else if (passed < DAY) {
            return context.getString(R.string.time_short_hours, passed / HOUR);
        } else if (passed < WEEK) {
            return context.getString(R.string.time_short_days, passed / DAY);
        }
        return context.getString(R.string.time_short_weeks, passed / WEEK);
    }
}
