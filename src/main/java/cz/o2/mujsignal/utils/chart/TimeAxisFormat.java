/*
 * Turns X-axis values, which are epoch milliseconds, into date labels for a chart. The label
 * pattern depends on the data range and is chosen once, at construction. Parsing labels back is
 * not supported.
 */
package cz.o2.mujsignal.utils.chart;

import cz.o2.mujsignal.activity.DataUsageActivity;
import cz.o2.mujsignal.utils.Presentation;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatter for X axis timestamps in the range used for the data
 */
public class TimeAxisFormat extends Format {

    protected DataUsageActivity.DataRange range;
    protected DateFormat dateFormatter;

    /**
     * @param range range used for data in the graph
     */
    public TimeAxisFormat(DataUsageActivity.DataRange range) {
        this.range = range;
        // The pattern is fixed here, so assigning range later does not change the labels.
        this.dateFormatter = new SimpleDateFormat(Presentation.getGraphTimeLabelFormat(range));
    }

    @Override
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
        if (buffer == null)
            buffer = new StringBuffer();

        if (object instanceof Number) {
            // The value is cast to Double and rounded to whole milliseconds before formatting.
            Long timestamp = Math.round((Double)object);
            buffer = buffer.append(formatDate(timestamp));
        }

        return buffer;
    }

    /**
     * Any exception during formatting is printed, and an empty label is returned.
     */
    protected String formatDate(long timestamp) {
        String s = "";
        try {
            Date dt = new Date(timestamp);
            s = dateFormatter.format(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    public Object parseObject(String string, ParsePosition position) {
        return null;
    }

}
