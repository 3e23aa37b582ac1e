package cz.o2.mujsignal.utils.task;

import android.content.Context;
import android.os.AsyncTask;

import cz.o2.mujsignal.utils.database.ResultList;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.usage.UsageListMode;

/**
 * Asynchronous task that obtains usage list data
 * @see AsyncTask
 */
public class GetUsageListDataTask extends AsyncTask<Void, Void, ResultList> {

    /**
     * Database client that retrieves results
     */
    protected UsageDatabaseClient dbh;

    /**
     * Task listener
     * @see cz.o2.mujsignal.utils.task.GetUsageListDataTask.GetUsageListDataTaskListener
     */
    protected GetUsageListDataTaskListener listener;

    /**
     * Android app context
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
     * Usage list display mode (network traffic or data volume)
     * @see UsageListMode
     * @see cz.o2.mujsignal.utils.database.Database
     */
    protected UsageListMode listMode;

    /**
     * Interface to GetUsageListDataTaskListener results
     */
    public static interface GetUsageListDataTaskListener {
        /**
         * Called when usage data are succesfully obtained
         * @param resultHandlers
         */
        public void onListResults(ResultList resultHandlers);
    }

    /**
     * Initializes get usage list data task
     * @param context
     */
    public GetUsageListDataTask(Context context) {
        this.mContext = context;
    }

    /**
     * Sets listener for this task
     * @param listener
     */
    public void setListener(GetUsageListDataTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Sets time range for this task
     * @param fromTimestamp
     * @param toTimestamp
     */
    public void setTimeRange(long fromTimestamp, long toTimestamp) {
        this.fromTimestamp = fromTimestamp;
        this.toTimestamp = toTimestamp;
    }

    /**
     * Configures the output of the usage data
     * @param mode Use UsageListMode::NETWORK for providing information about network traffic
     *             or UsageListMode::UID for information about app volumes
     * @see UsageListMode
     */
    public void setListMode(UsageListMode mode) {
        this.listMode = mode;
    }

    @Override
    protected void onPreExecute() {
        this.dbh = new UsageDatabaseClient(mContext);
    }

    @Override
    protected ResultList doInBackground(Void... args) {

        // An unset range or mode returns null to the listener instead of querying.
        if (fromTimestamp == -1 || toTimestamp == -1 || listMode == null) return null;

        return dbh.getTotalUsage(listMode, fromTimestamp, toTimestamp);

    }

    @Override
    public void onPostExecute(ResultList resultHandlers) {
        if (this.listener != null) {
            // resultHandlers is null when the range or mode was missing or the query returned
            // null.
            listener.onListResults(resultHandlers);
        }
    }

}
