package cz.o2.mujsignal.utils.usage;

import android.content.Context;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Determines when current data plan starts and ends
 */
public class DataPlan {
    protected Context mContext;

    public DataPlan(Context context) {
        this.mContext = context;
    }

    /**
     * Return a calendar object that describes the start date of the currently active data plan,
     * according to the first day of data plan set in preferences.
     *
     * The time is set to 00:00:00.
     *
     * @return the start date of the currently active data plan
     */
	public GregorianCalendar getCurrentDataPlanStartDate() {
		GregorianCalendar cal = new GregorianCalendar();
        int dayOne = getFirstDay();

        // If the plan's start day is still ahead this month, the plan began last month. For
        // example, on the 10th with a start day of 15, the start is the 15th of the previous
        // month.
        if(dayOne > cal.get(Calendar.DAY_OF_MONTH)) {
            cal.add(Calendar.MONTH, -1);
            // A start day past the month's length rolls over under the lenient calendar; for
            // example, day 31 in a 30-day month gives the 1st of the next month.
            cal.set(Calendar.DAY_OF_MONTH, dayOne);
        }
        else {
            cal.set(Calendar.DAY_OF_MONTH, dayOne);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
		// HOUR_OF_DAY is cleared together with AM_PM and HOUR so the result is midnight whichever
		// field the calendar resolves last.
		cal.set(Calendar.AM_PM, Calendar.AM);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

        return cal;
	}

    /**
     * Return a calendar object that describes the end date of the currently active data plan,
     * according to the first day of data plan set in preferences.
     *
     * The time is set to 23:59:59.
     *
     * @return the end date of the currently active data plan
     */
    public GregorianCalendar getCurrentDataPlanEndDate() {
        GregorianCalendar cal = new GregorianCalendar();
        int dayOne = getFirstDay();

        // The end date is the day before the next start. For example, with a start day of 15, on
        // the 20th the end is the 14th of the next month.
        if(dayOne <= cal.get(Calendar.DAY_OF_MONTH)) {
            cal.set(Calendar.DAY_OF_MONTH, dayOne);
            cal.add(Calendar.MONTH, 1);
        }
        else {
            cal.set(Calendar.DAY_OF_MONTH, dayOne);
        }

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);
        // AM with HOUR 23 resolves through the lenient calendar to 23:00, and MINUTE and SECOND
        // then make it 23:59:59.
        cal.set(Calendar.HOUR, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // Stepping back one day turns the next start date into the last day of the current plan.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        return cal;
    }

    /**
     * Fetches the day of the month when an end-user's data plan starts from user's preferences,
     * usually 1.
     *
     * @return the day of the month when an end-user's data plan starts
     */
    public int getFirstDay() {
        // The preference is stored as a string with a default of "1"; a value that is not a number
        // throws NumberFormatException.
        return Integer.valueOf(PreferenceManager.getString(mContext, mContext.getString(R.string.pref_data_plan_start_day_key), "1"));
    }
}
