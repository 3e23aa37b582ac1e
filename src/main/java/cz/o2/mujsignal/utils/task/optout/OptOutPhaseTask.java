package cz.o2.mujsignal.utils.task.optout;

import android.content.Context;
import android.os.AsyncTask;

/**
 * An async task that executes one phase of the user's opt-out. Each phase is implemented as a
 * subclass of this abstract class. It is possible to set up a listener that receives a
 * notification when the task finishes.
 *
 * @param <Params>     the type of the parameters sent to the task upon execution.
 * @param <Progress>   the type of the progress units published during the background computation.
 * @param <Result>     the type of the result of the background computation.
 */
public abstract class OptOutPhaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Receives the outcome of a single phase; responseMessage is whatever the phase set, and it
     * may be null on success.
     */
    public interface OptOutPhaseTaskListener {
        public void onFinished(boolean success, String responseMessage);
    }

    protected Context context;
    protected OptOutPhaseTaskListener listener;
    protected String responseMessage;

    public OptOutPhaseTask(Context context) {
        this.context = context;
    }

    /**
     * Called when the task is cancelled; reports the phase as failed.
     */
    @Override
    protected void onCancelled() {
        // Cancellation is reported to the listener as a failure, using any message the phase
        // already set.
        onFinished(false);
    }

    /**
     * Triggers the listener and passes on the result and the response message.
     *
     * @param success whether the phase succeeded
     */
    protected void onFinished(boolean success) {
        // With no listener registered, the result is silently dropped.
        if(listener != null) {
            listener.onFinished(success, responseMessage);
        }
    }

    /**
     * Call this to register a listener for when this sub-task finishes.
     *
     * @param listener listener to notify
     */
    public void setListener(OptOutPhaseTaskListener listener) {
        // Set this before execute(), because the callbacks read the field when the task finishes.
        this.listener = listener;
    }
}
