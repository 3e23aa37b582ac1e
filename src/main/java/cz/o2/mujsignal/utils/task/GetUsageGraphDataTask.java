package cz.o2.mujsignal.utils.task;

import android.content.Context;
import android.os.AsyncTask;

import cz.o2.mujsignal.utils.chart.TimeSeriesGrouping;
import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Asynchronous task that obtains usage graph data
 * @see AsyncTask
 */
public class GetUsageGraphDataTask extends AsyncTask<Void, Void, LinkedHashMap<Long, Long>> {

    /**
     * Database client that retrieves results
     */
    protected UsageDatabaseClient dbh;

    /**
     * Task listener
     * @see cz.o2.mujsignal.utils.task.GetUsageGraphDataTask.GetUsageDataTaskListener
     */
    protected GetUsageDataTaskListener listener;

    /**
     * Android context
     */
    protected Context mContext;

    /**
     * Start time for data retrieval
     */
    protected long fromTimestamp = -1;

    /**
     * End time for data retrieval
     */
    protected long toTimestamp = -1;

    /**
     * Time range interval
     */
    protected long interval = -1;

    /**
     * UID of application to be filtered from result set
     */
    protected int uid = UsageSnapshot.TOTAL_PSEUDO_UID;

    /**
     * Interface to GetUsageDataTaskListener results
     */
    public static interface GetUsageDataTaskListener {

        /**
         * Called when usage data are succesfully obtained
         * @param dataset Keys are timestamps, rounded to specified interval's start.
         *                Values are data volumes in bytes
         */
        public void onGraphResults(LinkedHashMap<Long, Long> dataset);

    }

    /**
     * Initializes get usage graph data task
     * @param context
     */
    public GetUsageGraphDataTask(Context context) {
        this.mContext = context;
    }

    /**
     * Sets listener for this task
     * @param listener
     */
    public void setListener(GetUsageDataTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Sets time range and interval for data retrieval
     * @param fromTimestamp
     * @param toTimestamp
     * @param interval
     */
    public void setTimeRange(long fromTimestamp, long toTimestamp, long interval) {
        this.fromTimestamp = fromTimestamp;
        this.toTimestamp = toTimestamp;
        this.interval = interval;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    protected void onPreExecute() {
        this.dbh = new UsageDatabaseClient(mContext);
    }

    @Override
    protected LinkedHashMap<Long, Long> doInBackground(Void... args) {

        // All three of the time range and the interval must be set via setTimeRange, otherwise the
        // listener receives null.
        if (fromTimestamp == -1 || toTimestamp == -1 || interval == -1) return null;

        fromTimestamp = TimeSeriesGrouping.roundTimestampToNearestInterval(fromTimestamp, interval);
        // The end is exclusive: subtracting 1000 ms keeps the bucket that starts at the rounded end
        // out, so the range covers whole intervals up to but not including it.
        toTimestamp = TimeSeriesGrouping.roundTimestampToNearestInterval(toTimestamp, interval) - 1000;

        ArrayList<ResultHandler> list = dbh.getUsageByUid(fromTimestamp, toTimestamp, uid);
        // A null list from the database is passed on as a null dataset.
        if (list == null) return null;

        return generateSeriesModel(list);

    }

    @Override
    public void onPostExecute(LinkedHashMap<Long, Long> dataset) {
        if (this.listener != null) {
            // Dataset may be null when the range was unset or the query failed.
            listener.onGraphResults(dataset);
        }
    }

    /**
     * Groups results from database by date interval
     * @param list
     * @return
     */
    protected LinkedHashMap<Long, Long> generateSeriesModel(ArrayList<ResultHandler> list) {

        LinkedHashMap <Long, Long> dataset = new LinkedHashMap<>();

        try {

            HashMap<String, Long> values = new HashMap<>();
            String d;
            long u, ts;

            for (ResultHandler r : list) {
                ts = r.getLong(Database.COL_USAGE_TIMESTAMP);
                // The formatted string is the bucket key, so rows whose timestamps format the same
                // are added together.
                d = TimeSeriesGrouping.formatTimestamp(ts, interval);
                u = r.getLong(Database.COL_USAGE_TX) + r.getLong(Database.COL_USAGE_RX);
                if (values.containsKey(d)) {
                    u += values.get(d);
                }
                values.put(d, u);
            }


            Long val;

            ts = fromTimestamp;
            // Stepping by the raw interval assumes fixed-length buckets; an interval of 0 would
            // never end.
            while (ts <= toTimestamp) {

                d = TimeSeriesGrouping.formatTimestamp(ts, interval);
                val = values.get(d);

                if (val == null) {
                    val = 0l;
                }

                dataset.put( TimeSeriesGrouping.parseDate(d, interval), val );

                ts += interval;

            }

        }

        catch (Exception ex) {
            // On any failure the partially filled dataset is returned instead of null.
            ex.printStackTrace();
        }

        return dataset;

    }

}
