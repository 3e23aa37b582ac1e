package cz.o2.mujsignal.utils.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Base for timed connectivity tests. Records wall-clock start in onPreExecute and end in
 * onCancelled/onPostExecute, so subclasses that override these must call super to keep testStart
 * and testEnd set.
 */
abstract public class ConnectivityTestTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * test listener
     */
    protected ConnectivityTestTaskListener listener;

    /**
     * task context
     */
    protected Context context;

    /**
     * test duration
     */
    protected Integer maxTestDuration;

    /**
     * Response message
     */
    protected String responseMessage;

    /**
     * runs as a result of user action
     */
    protected boolean userInitiated = true;

    /**
     * Internal update interval
     */
    protected int updateInterval = 100;

    /**
     * start of the test time
     */
    protected long testStart = 0;

    /**
     * time of last data sample save
     */
    protected long lastUpdate = 0;

    /**
     * test end time
     */
    protected long testEnd = 0;

    /**
     * array of tested values
     */
    protected ArrayList<?> samples = new ArrayList<>();

    /**
     * delay before measurement
     */
    protected int measurementDelay;

    /**
     * Interface methods common for all connectivity test tasks
     */
    public interface ConnectivityTestTaskListener {
    }

    /**
     * Constructor
     *
     * @param context Context
     */
    public ConnectivityTestTask(Context context) {
        // The context is stored as given; it is not used here and is only available to subclasses.
        this.context = context;
    }

    /**
     * Gets test duration
     *
     * @return miliseconds
     */
    public Integer getTestDuration() {
        // May be null when no limit was set; subclasses must treat null as "no time limit" rather
        // than unboxing it.
        return maxTestDuration;
    }

    /**
     * Gets minimal internal update interval
     *
     * @return miliseconds
     */
    public int getUpdateInterval() {
        return updateInterval;
    }

    /**
     * Gets delay before the measurement starts
     *
     * @return Time
     */
    public int getDelay() {
        return measurementDelay;
    }

    /**
     * Checks if the test is run as a result of user action
     *
     * @return Boolean
     */
    public boolean getIsUserInitiated() {
        return userInitiated;
    }

    /**
     * Sets maximum test duration
     *
     * @param durationMs time to wait
     */
    public void setTestDuration(Integer durationMs) {
        // Null is accepted and means the test runs without a duration cap.
        this.maxTestDuration = durationMs;
    }

    /**
     * Sets internal minimal update interval
     *
     * @param updateInterval
     */
    public void setMinUpdateInterval(int updateInterval) {
        // Progress callbacks closer together than this many milliseconds are dropped by subclasses
        // that check lastUpdate against it.
        this.updateInterval = updateInterval;
    }

    /**
     * Sets delay before measurement
     *
     * @param delay
     */
    public void setDelay(int delay) {
        this.measurementDelay = delay;
    }


    /**
     * Defines whether the test is user-initiated
     *
     * @param userInitiated
     */
    public void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    @Override
    protected void onPreExecute() {
        // Subclasses may overwrite testStart again in doInBackground, so elapsed times can start
        // from either point.
        testStart = System.currentTimeMillis();
    }

    @Override
    protected void onCancelled(Boolean result) {
        testEnd = System.currentTimeMillis();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        testEnd = System.currentTimeMillis();
    }

}
