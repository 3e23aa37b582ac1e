/*
 * Static helpers that truncate timestamps to the start of a grouping bucket: hour, day, 30-day
 * month or 365-day year. A timestamp is formatted with a pattern that replaces the finer fields
 * with literal zeros or ones, then parsed back. Both steps use SimpleDateFormat's default time
 * zone.
 */
package cz.o2.mujsignal.utils.chart;

import android.app.AlarmManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides functions to support grouping of time series data
 */
public class TimeSeriesGrouping {

    /**
     * There is no instance state, so construction is blocked.
     */
    private TimeSeriesGrouping() {}

    public static String formatTimestamp(long timestamp, long interval) {
        Date dt = new Date(timestamp);
        java.text.SimpleDateFormat sdf =
                new java.text.SimpleDateFormat(getTimeSeriesGroupingDateFormat(interval));
        return sdf.format(dt);
    }

    /**
     * Returns -1 when the string doesn't match the interval's pattern.
     */
    public static long parseDate(String date, long interval) {
        java.text.SimpleDateFormat sdf =
                new java.text.SimpleDateFormat(getTimeSeriesGroupingDateFormat(interval));
        long time;

        try {
            time = sdf.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            time = -1;
        }

        return time;
    }

    /**
     * This truncates rather than rounds. For example, with INTERVAL_HOUR, 14:45:10 formats to "...
     * 14:00:00" and parses back to the millis of 14:00.
     */
    public static long roundTimestampToNearestInterval(long timestamp, long interval) {
        String date = formatTimestamp(timestamp, interval);
        return parseDate(date, interval);
    }

    /**
     * Intervals are matched by exact equality. INTERVAL_DAY*30 selects the month start and
     * INTERVAL_DAY*365 the year start. Any other value, INTERVAL_DAY included, falls back to the
     * day start. The digits in the patterns are literals.
     */
    public static String getTimeSeriesGroupingDateFormat(long interval) {
        return interval == AlarmManager.INTERVAL_HOUR ? "yyyy-MM-dd HH:00:00" :
                (interval == AlarmManager.INTERVAL_DAY * 30 ? "yyyy-MM-01 00:00:00" :
                        (interval == AlarmManager.INTERVAL_DAY * 365 ? "yyyy-01-01 00:00:00" :
                                "yyyy-MM-dd 00:00:00"));
    }
}
