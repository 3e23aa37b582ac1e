package cz.o2.mujsignal.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import cz.o2.mujsignal.activity.DataUsageActivity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Presentation {


    /* Helper constants for date ranges */


    public static final long INTERVAL_HOUR = 1000 * 60 * 60;
    public static final long INTERVAL_DAY = 24 * INTERVAL_HOUR;
    public static final long INTERVAL_WEEK = 7 * INTERVAL_DAY;
    public static final long INTERVAL_MONTH = 30 * INTERVAL_DAY;
    public static final long INTERVAL_YEAR = 365 * INTERVAL_DAY;



    //region Numbers formating

    /**
     * Get human readable speed representation.
     *
     * @param speed  speed value
     * @param digits max number of fraction digits of speed representation
     * @return human readable form of speed
     */
    public static String getHumanReadableSpeed(double speed, int digits) {
        // The unit comes from the raw value, so number and unit always agree on the same index.
        return getHumanReadableSpeedNumber(speed, digits) + " " + getHumanReadableSpeedUnits(speed);
    }

    /**
     * Get number part of speed human readable representation.
     *
     * @param speed  speed value
     * @param digits max number of fraction digits in speed representation
     * @return number part of human readable speed representation
     */
    public static String getHumanReadableSpeedNumber(double speed, int digits) {
        return getHumanReadableDataNumberBinary(speed, digits, -1);
    }

    /**
     * Get unit part of data human readable speed representation.
     *
     * @param speed speed value
     * @return unit part of data human readable speed representation
     */
    public static String getHumanReadableSpeedUnits(double speed) {
        // Uses the 1024 steps that the number divides by, e.g. 1,500,000 gives index 2 and "Mb/s".
        return getHumanReadableSpeedUnits((int) Math.floor(MathUtils.logBase(1024, speed)));
    }

    /**
     * Get human readable representation of data volume.
     *
     * @param amount  amount of data (in bytes)
     * @param digits  max number of fraction digits in data volume representation
     * @param measure measure level
     * @return human readable data volume representation
     */
    public static String getHumanReadableDataVolume(long amount, int digits, int measure) {
        // Here the caller-given measure picks both number scale and unit.
        return getHumanReadableDataVolumeNumber(amount, digits, measure) + " " + getHumanReadableDataVolumeUnits(measure);
    }

    /**
     * Get human readable representation of data volume.
     *
     * @param amount amount of data (in bytes)
     * @param digits max number of fraction digits in data volume representation
     * @return human readable data volume representation
     */
    public static String getHumanReadableDataVolume(long amount, int digits) {
        return getHumanReadableDataVolumeNumber(amount, digits) + " " + getHumanReadableDataVolumeUnits(amount);
    }

    /**
     * Get number part of data human readable data volume representation.
     *
     * @param amount amount of data (in bytes)
     * @param digits max number of fraction digits in data volume representation
     * @return number part of human readable data volume representation
     */
    public static String getHumanReadableDataVolumeNumber(long amount, int digits) {
        return getHumanReadableDataNumberBinary(amount, digits, -1);
    }

    /**
     * Get number part of human readable data volume representation.
     *
     * @param amount  amount of data (in bytes)
     * @param digits  max number of fraction digits in data volume representation
     * @param measure measure level
     * @return number part of human readable data volume representation
     */
    public static String getHumanReadableDataVolumeNumber(long amount, int digits, int measure) {
        return getHumanReadableDataNumberBinary(amount, digits, measure);
    }

    /**
     * Get number part of data human readable representation (binary units).
     *
     * @param number  number of units to format
     * @param digits  max number of fraction digits in representation
     * @param measure measure level, -1 to derive it from the number
     * @return number part of data human readable representation
     */
    public static String getHumanReadableDataNumberBinary(double number, int digits, int measure) {
        int prefixIndex;
        if (measure == -1) {
            // Index from base 1024 as the scaling, e.g. 1,000,000 gives index 1 and shows 976.56;
            // zero has no logarithm and stays at index 0.
            prefixIndex = Math.max(0, (int) Math.floor(MathUtils.logBase(1024, number)));
        }
        else {
            prefixIndex = measure;
        }
        // Formatting follows the default locale, so separators differ per device.
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(digits);
        return f.format(number / Math.pow(1024, prefixIndex));
    }

    /**
     * Get unit part of data human readable data volume representation.
     *
     * @param bytes amount of data (in bytes)
     * @return unit part of data human readable data volume representation
     */
    public static String getHumanReadableDataVolumeUnits(double bytes) {
        return getHumanReadableDataVolumeUnits((int) Math.floor(MathUtils.logBase(1024, bytes)));
    }

    /**
     * Get unit part of data human readable speed representation.
     *
     * @param prefixIndex representation unit index
     * @return unit part of unit part of data human readable speed representation
     */
    public static String getHumanReadableSpeedUnits(int prefixIndex) {
        String out;
        switch (prefixIndex) {
            case 0: out = "b/s"; break;
            case 1: out = "kb/s"; break;
            case 2: out = "Mb/s"; break;
            case 3: out = "Gb/s"; break;
            case 4: out = "Tb/s"; break;
            // Unknown indexes, including negatives and above 4, fall back to "Mb/s".
            default: out = "Mb/s"; break;
        }
        return out;
    }

    /**
     * Get unit part of data human readable representation.
     *
     * @param prefixIndex representation unit index
     * @return unit part of unit part of data human readable representation
     */
    public static String getHumanReadableDataVolumeUnits(int prefixIndex) {
        String out;
        switch (prefixIndex) {
            case 0: out = "B"; break;
            case 1: out = "kB"; break;
            case 2: out = "MB"; break;
            case 3: out = "GB"; break;
            case 4: out = "TB"; break;
            // Out-of-range indexes fall back to "MB".
            default: out = "MB";
        }
        return out;
    }

    //endregion Number formating


    //region Date formatting
    /**
     * Formatted connection date time for timestamp given in seconds
     */
    public static String formatDateTime(Context c, int date) {
        // Widened to long before multiplying so large second values don't overflow int.
        return formatDateTime(c, ((long) date) * 1000);
    }

    /**
     * Formatted connection date time
     */
    public static String formatDateTime(Context c, long date) {
        return formatDate(c, date) + " " + formatTime(c, date);
    }

    /**
     * Formatted connection time
     */
    public static String formatTime(Context c, long date) {
        Date dateObj = new Date(date);
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(c.getApplicationContext());
        return df.format(dateObj);
    }

    /**
     * Formatted connection date
     *
     * @param date date to format
     * @return formatted date
     */
    public static String formatDate(Context c, long date) {
        Date dateObj = new Date(date);
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(c.getApplicationContext());
        return df.format(dateObj);
    }

    /**
     * Convert date time to format "yyyy-MM-dd HH:mm:ss.SSS"
     */
    public static String formatDateTimeIso(long date) {
        String tmpRet = "";
        try {
            // A new formatter per call because SimpleDateFormat isn't thread-safe; uses the
            // default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            tmpRet = df.format(new Date(date));
        } catch (Exception ex) {
            tmpRet = "";
        }
        return tmpRet;
    }

    /**
     * Convert to short date format for logs, "MM-dd HH:mm:ss.SSS"
     */
    public static String formatLogDateTimeIso(long date) {
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        return df.format(new Date(date));
    }

    /**
     * Get string format for graph axis labels based on given date range.
     *
     * @param range data range for graph
     * @return string format for graph axis labels to be used with SimpleDateFormat
     */
    public static String getGraphTimeLabelFormat(DataUsageActivity.DataRange range) {
        String out;
        switch (range) {
            // DAY labels keep the hour only, e.g. "14:00".
            case DAY: out = "HH:00"; break;
            case WEEK: out = "EE"; break;
            case MONTH: out = "dd. MM."; break;
            case YEAR: out = "MM"; break;
            case ALL: out = "yyyy"; break;
            default: out = "dd. MM.";
        }
        return out;
    }
    //endregion Date formatting

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Scales by the display density, e.g. 10dp is 20px at density 2.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, dm);
    }

    /**
     * Format number with max digit count
     *
     * @param value value to be formatted
     * @param digits max count of fraction digits
     * @return formatted number as string
     */
    public static String formatNumber(double value, int digits) {
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(digits);
        return f.format(value);
    }
}
