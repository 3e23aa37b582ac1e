package cz.o2.mujsignal.utils;

import java.util.Arrays;

/**
 * Helper class with common math functions
 */
public class MathUtils {

    private MathUtils() {
    }

    /**
     * Return logarithm with given base of given number.
     *
     * @param base logarithm base
     * @param num  given number
     * @return logarithm
     */
    public static double logBase(double base, double num) {
        // Change of base, e.g. logBase(1000, 1000000) = 3; num <= 0 gives NaN or -Infinity.
        return Math.log(num) / Math.log(base);
    }

    /**
     * Returns maximum of all arguments, but at least 0.
     *
     * @param values arguments
     * @return maximum of arguments and 0
     */
    public static double getMax(Number... values) {
        // Starting at 0 means all-negative or empty input returns 0, not the real maximum.
        double max = 0.0;
        for (Number value : values) {
            // A null element throws NullPointerException.
            max = Math.max(max, value.doubleValue());
        }
        return max;
    }

    /**
     * Returns minimum of all arguments, but at most 0.
     *
     * @param values arguments
     * @return minimum of arguments and 0
     */
    public static int getMin(Integer[] values) {
        // Starting at 0 means all-positive or empty input returns 0.
        int min = 0;
        // Unboxing throws NullPointerException on a null element.
        for (int value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    /**
     * Return mean value for specified list of numbers.
     *
     * @param values list of numbers
     * @return mean value
     */
    public static double getMean(Double[] values) {
        double meanValue = 0;
        for (double value : values) {
            meanValue += value;
        }
        // An empty array gives 0/0, which is NaN.
        return meanValue / values.length;

    }

    /**
     * Return variance for specified list of numbers.
     *
     * @param values list of numbers
     * @return variance for specified list of
     */
    public static double getVariance(Double[] values) {
        double mean = getMean(values);
        double temp = 0;
        for (double value : values) {
            temp += (mean - value) * (mean - value);
        }
        // Population variance (divides by n), e.g. {1, 3}: mean 2, variance 1.
        return temp / values.length;
    }

    /**
     * Return standard deviation for specified list of numbers.
     *
     * @param values list of numbers
     * @return standard deviation for specified list of numbers
     */
    public static double getStdDev(Double[] values) {
        return Math.sqrt(getVariance(values));
    }

    /**
     * Return coefficient of variance for specified list of numbers as ratio of standard deviation to mean value.
     *
     * @param values list of numbers
     * @return coefficient of variance for specified list of numbers
     */
    public static double getCoefVariation(Double[] values) {
        double stdDev = getStdDev(values);
        double mean = getMean(values);
        // A mean of 0 gives Infinity or NaN.
        return (stdDev / mean);
    }

    /**
     * Return median value for specified list of numbers.
     *
     * @param values list of numbers
     * @return median value of specified list of numbers
     */
    public static double median(Double[] values) {
        // Sorts the caller's array in place; callers see their array reordered.
        Arrays.sort(values);
        // Even length averages the two middle values, e.g. {1,2,3,4} gives 2.5; an empty array
        // throws.
        return values.length % 2 == 0 ? (values[values.length / 2 - 1] + values[values.length / 2]) / 2d : values[values.length / 2];
    }
}
