package cz.o2.mujsignal.utils.task;

import android.content.Context;
import android.os.AsyncTask;

import cz.o2.mujsignal.utils.database.SpeedTestDatabaseClient;
import cz.o2.mujsignal.utils.speedtest.SpeedTestResult;

/**
 * An {@link AsyncTask} that stores speed test result object in local database
 */
public class StoreSpeedTestResultTask extends AsyncTask<SpeedTestResult, Void, Boolean> {

    /**
     * The listener is optional; without one the task still saves but notifies nobody.
     */
    public StoreSpeedTestResultTask(Context context, StoreSpeedTestResultTaskListener listener) {
        this(context);
        this.listener = listener;
    }

    public StoreSpeedTestResultTask(Context context) {
        this.mContext = context;
    }

    /**
     * Listener sends a notification whenever the result store task finishes or is cancelled.
     */
    public interface StoreSpeedTestResultTaskListener {
        /**
         * Called when the result is stored in the database
         */
        public abstract void onResultSaved();

        /**
         * Called when the result store operation is cancelled before it can finish
         */
        public abstract void onResultSaveCancelled();
    }

    protected StoreSpeedTestResultTaskListener listener;

    protected Context mContext;
    protected SpeedTestDatabaseClient dbh;

    @Override
    protected void onPreExecute() {
        // The database client is created on the UI thread before doInBackground uses it.
        dbh = new SpeedTestDatabaseClient(this.mContext);
    }

    @Override
    protected Boolean doInBackground(SpeedTestResult... params) {
        // Only the first parameter is saved; any extra results are ignored, and a null first
        // result returns false without touching the database.
        if(params[0] == null) {
            return false;
        }

        dbh.saveSpeedTest(params[0]);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // onResultSaved is called even when doInBackground returned false, so the listener cannot
        // tell a skipped save from a real one.
        if(listener != null) {
            listener.onResultSaved();
        }
    }

    @Override
    public void onCancelled(Boolean result) {
        if(listener != null) {
            listener.onResultSaveCancelled();
        }
    }
}
