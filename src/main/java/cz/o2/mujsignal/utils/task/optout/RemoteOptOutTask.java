/*
 * Background phase that asks DataSyncManager to opt out remotely. On failure it keeps the
 * manager's error message, or a localized fallback when that message is null or empty, and
 * onPostExecute reports the result through onFinished.
 */
package cz.o2.mujsignal.utils.task.optout;

import android.content.Context;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.modules.DataSyncManager;

/**
 * This task notifies the backend that this user doesn't want to participate anymore.
 */
public class RemoteOptOutTask extends OptOutPhaseTask<Void, Void, Boolean> {
    public RemoteOptOutTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        DataSyncManager dsm = new DataSyncManager(context);
        if(dsm.optOut()) {
            return true;
        }

        responseMessage = dsm.getErrorMessage();
        if(responseMessage == null || responseMessage.equals("")) {
            responseMessage = context.getString(R.string.optOut_error_remoteOptOut);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread and passes the success flag plus responseMessage to the registered
        // listener.
        onFinished(result);
    }
}
