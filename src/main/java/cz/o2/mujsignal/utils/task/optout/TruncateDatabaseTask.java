/*
 * Background phase that calls DatabaseClient.truncate and reports the outcome to the listener
 * through onFinished in onPostExecute.
 */
package cz.o2.mujsignal.utils.task.optout;

import android.content.Context;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.database.DatabaseClient;

/**
 * Tries to empty all local database tables.
 */
public class TruncateDatabaseTask extends OptOutPhaseTask<Void, Void, Boolean> {
    public TruncateDatabaseTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        DatabaseClient dbh = new DatabaseClient(context);
        if(dbh.truncate()) {
            try {
                // Waits one second after a successful truncate before reporting; an interrupt only
                // ends the wait, and the phase still succeeds.
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
            return true;
        }
        responseMessage = context.getString(R.string.optOut_error_truncatingTables);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onFinished(result);
    }
}
