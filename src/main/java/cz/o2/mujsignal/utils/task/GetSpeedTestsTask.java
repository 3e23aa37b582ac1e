package cz.o2.mujsignal.utils.task;

import android.content.Context;
import android.os.AsyncTask;

import cz.o2.mujsignal.utils.database.ResultList;
import cz.o2.mujsignal.utils.database.SpeedTestDatabaseClient;

/**
 * Asynchronous task that obtains speed test results
 * @see AsyncTask
 */
public class GetSpeedTestsTask extends AsyncTask<Long, Void, ResultList> {

    /**
     * Database client that retrieves results
     */
    protected SpeedTestDatabaseClient dbh;

    /**
     * Task listener
     * @see cz.o2.mujsignal.utils.task.GetSpeedTestsTask.GetSpeedTestTaskListener
     */
    protected GetSpeedTestTaskListener listener;

    /**
     * Android app context
     */
    protected Context mContext;

    /**
     * Interface to GetSpeedTestTaskListener results
     */
    public static interface GetSpeedTestTaskListener {
        /**
         * Called when the task is finished
         * @param resultHandlers
         */
        public void onResults(ResultList resultHandlers);

        /**
         * Called when the task has been cancelled
         */
        public void onCancelled();
    }

    /**
     * Initializes get Speed test task
     * @param context
     */
    public GetSpeedTestsTask(Context context) {
        this.mContext = context;
    }

    /**
     * Sets listener for this task
     * @param listener
     */
    public void setListener(GetSpeedTestTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        this.dbh = new SpeedTestDatabaseClient(mContext);
    }

    @Override
    protected ResultList doInBackground(Long... args) {

        long startDate = System.currentTimeMillis();
        // A null first argument means "from now"; calling execute with no arguments would fail on
        // args[0].
        if (args[0] != null) {
            startDate = args[0];
        }

        // Fetches at most 50 results starting from startDate.
        return dbh.getSpeedTests(startDate, 50, false, false);

    }

    @Override
    public void onPostExecute(ResultList resultHandlers) {
        if (this.listener != null) {
            // Result may be null if the database client returns null; listeners must handle it.
            listener.onResults(resultHandlers);
        }
    }

    @Override
    public void onCancelled(ResultList resultHandlers) {
        if (this.listener != null) {
            // Only the listener's onCancelled is signalled; the partial result is discarded.
            listener.onCancelled();
        }
    }

}
