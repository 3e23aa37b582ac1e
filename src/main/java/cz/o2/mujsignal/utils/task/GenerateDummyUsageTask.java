/*
 * Fills the usage database with synthetic hourly volumes covering the past year. onPreExecute
 * creates the database client, and doInBackground then writes one total-usage bucket per hour, so
 * the client is only usable after onPreExecute has run.
 */
package cz.o2.mujsignal.utils.task;

import android.content.Context;
import android.os.AsyncTask;

import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class GenerateDummyUsageTask extends AsyncTask<Void, Void, Boolean> {

    protected UsageDatabaseClient dbh;

    protected Context mContext;

    /**
     * Initializes dummy usage generation task
     * @param context
     */
    public GenerateDummyUsageTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        this.dbh = new UsageDatabaseClient(mContext);
    }

    @Override
    protected Boolean doInBackground(Void... args) {

        Random rand = new Random();

        // hourly dummy usage buckets from one year ago until now
        GregorianCalendar c = new GregorianCalendar();
        c.add(Calendar.YEAR, -1);
        // Runs about 8760 times, one per hour, until the calendar passes the current time.
        while (c.getTimeInMillis() < System.currentTimeMillis()) {

            // MONTH is zero-based, so 5 March at 10:00 gives (2 + 5 + 10) MiB = 17825792 bytes.
            long val = ( c.get(Calendar.MONTH) + c.get(Calendar.DAY_OF_MONTH) + c.get(Calendar.HOUR_OF_DAY) ) * 1024 * 1024;
            dbh.saveUsageBucket(UsageSnapshot.TOTAL_PSEUDO_UID, c.getTimeInMillis(), 0, val, "23002", "4G", "LTE");
            c.add(Calendar.HOUR, 1);

            LogUtil.w( Presentation.formatDate(mContext, c.getTimeInMillis() ) );
            LogUtil.w( Presentation.getHumanReadableDataVolume( val, 1 ) );

        }

        // Always reports success.
        return true;

    }

}
