/*
 * Checks DataPlan's current period against calendars built by day. By default the period is the
 * calendar month. A start-day setting later than today moves the start into the previous month.
 * Start and end are compared in whole seconds, and the end is the last second of the day before
 * the next start.
 */
package cz.o2.mujsignal.utils.usage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.PreferenceManager;

/** The data-plan period follows the start-day setting. */
@RunWith(RobolectricTestRunner.class)
public class DataPlanTest {

    /**
     * Today shifted by monthOffset months, then set to the given day and time with the
     * milliseconds zeroed.
     */
    static GregorianCalendar day(int monthOffset, int dayOfMonth, int hour, int minute, int second) {
        GregorianCalendar day = new GregorianCalendar();
        day.add(Calendar.MONTH, monthOffset);
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, second);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    static long seconds(GregorianCalendar calendar) {
        // Whole seconds, so differences under a second do not count.
        return calendar.getTimeInMillis() / 1000;
    }

    @Test
    public void thePeriodRunsFromTheStartDayToTheDayBeforeTheNext() {
        DataPlan plan = new DataPlan(Phone.app());
        // by default the plan is the calendar month
        assertEquals(seconds(day(0, 1, 0, 0, 0)), seconds(plan.getCurrentDataPlanStartDate()));
        GregorianCalendar end = day(1, 1, 23, 59, 59);
        // One day back from the first of next month at 23:59:59 gives the last day of this month
        // at that time.
        end.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(seconds(end), seconds(plan.getCurrentDataPlanEndDate()));

        // a start day later than today began last month
        int today = new GregorianCalendar().get(Calendar.DAY_OF_MONTH);
        // Runs only while today + 1 is at most 28, a day that every month has.
        if (today < 28) {
            // The same plan object picks up the new setting, so it reads the preference on each
            // call.
            PreferenceManager.putString(Phone.app(), Phone.app().getString(R.string.pref_data_plan_start_day_key), String.valueOf(today + 1));
            assertEquals(seconds(day(-1, today + 1, 0, 0, 0)), seconds(plan.getCurrentDataPlanStartDate()));
            // For example, on the 10th with start day 11, the period runs from the 11th of last
            // month to the 10th of this month at 23:59:59.
            assertEquals(seconds(day(0, today, 23, 59, 59)), seconds(plan.getCurrentDataPlanEndDate()));
        }
    }
}
