package cz.o2.mujsignal.utils.chart;

import android.content.Context;

import cz.o2.mujsignal.utils.MathUtils;
import cz.o2.mujsignal.utils.Presentation;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formatter for Y axis labels showing data usage volumes in metric prefix format
 */
public class DataUsageAxisFormat extends Format {

    protected Context context;
    /**
     * Null means the power is derived from each value.
     */
    protected Integer prefixPower;

    public DataUsageAxisFormat(Context context) {
        this.context = context;
    }

    /**
     * @param prefixPower power of 1024 for conversion to particular prefix (SI order of magnitude like kilo, mega, etc.); without it the prefix is determined automatically
     */
    public DataUsageAxisFormat(Context context, int prefixPower) {
        this(context);
        this.prefixPower = prefixPower;
    }

    @Override
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
        if (buffer == null)
            buffer = new StringBuffer();

        if (object instanceof Number) {
            Number numeric = (Number)object;

            int power;

            if (prefixPower != null)
                power = prefixPower;
            else
                power = (int)Math.floor(MathUtils.logBase(1024.0, numeric.doubleValue()));

            int decimals = 0;
            // Values below ten units of the chosen prefix get one decimal, e.g. 2.5M shows as 2.5
            // but 25M as 25.
            if (numeric.doubleValue() < Math.pow(1024.0, power) * 10)
                decimals = 1;
            buffer = buffer.append(Presentation.getHumanReadableDataVolume(Math.round(numeric.doubleValue()), decimals, power));
        }

        return buffer;
    }

    @Override
    public Object parseObject(String string, ParsePosition position) {
        return null;
    }

}
