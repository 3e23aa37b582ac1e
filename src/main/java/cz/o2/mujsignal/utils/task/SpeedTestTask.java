package cz.o2.mujsignal.utils.task;

import android.content.Context;

import cz.o2.mujsignal.utils.device.NetworkInfoProvider;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Asynchronous task that measures speed of the internet connection
 * @see AsyncTask
 */
abstract public class SpeedTestTask extends ConnectivityTestTask {

    /**
     * Speed test listener
     * @see SpeedTestTask.SpeedTestTaskListener
     */
    protected SpeedTestTaskListener listener;

    /**
     * URL for HTTP(s) connection
     */
    protected URL url;

    /**
     * URL connection object
     */
    protected HttpURLConnection urlConnection;

    /**
     * Response message
     */
    protected String responseMessage;

    /**
     * Runs as a result of user action
     */
    protected boolean userInitiated = true;

    /**
     * Length of the data line in bytes
     */
    protected int lineLength = 1024 * 5;

    /**
     * Size of the quota in bytes
     */
    protected Long maxBytesTransferred;

    /**
     * Time between measurements
     */
    protected int updateInterval = 150;

    /**
     * Delay before measurement
     */
    protected int measurementDelay = 750;

    /**
     * Number of bytes transferred
     */
    protected long bytesTransferred = 0;

    /**
     * Number of bytes transferred at the moment of previous test
     */
    protected long bytesTransferredLastSample = 0;

    /**
     * Number of bytes in last data sample
     */
    protected long lastSampleBytes = 0;

    /**
     * Speed measured during last update
     */
    protected float lastSampleSpeed = 0;

    /**
     * Array of speed test measurements
     */
    protected ArrayList<SpeedTestSample> samples = new ArrayList<SpeedTestSample>();

    /**
     * Speed test stream
     * @see StreamType
     */
    protected StreamType streamType;

    /**
     * Task listener
     * @see SpeedTestTaskListener
     */
    public static interface SpeedTestTaskListener extends ConnectivityTestTask.ConnectivityTestTaskListener {

        /**
         * Called before the task starts
         * @param streamType
         */
        public void onSpeedTestBeforeStarted(StreamType streamType);

        /**
         * Called during data transfer
         * @param streamType
         * @param bytesTransferred
         * @param timeElapsed
         * @param speed
         */
        public void onSpeedTestProgressUpdate(StreamType streamType, long bytesTransferred, long timeElapsed, float speed);

        /**
         * Called when the task has been cancelled
         * @param streamType
         * @param bytesTransferred
         * @param timeElapsed
         * @param samples
         */
        public void onSpeedTestCancelled(StreamType streamType, long bytesTransferred, long timeElapsed, ArrayList<SpeedTestSample> samples);

        /**
         * Called on task success
         * @param streamType
         * @param bytesTransferred
         * @param timeElapsed
         * @param samples
         */
        public void onSpeedTestFinished(StreamType streamType, long bytesTransferred, long timeElapsed, ArrayList<SpeedTestSample> samples);

        /**
         * Called on task failure
         * @param streamType
         * @param message
         */
        public void onSpeedTestError(StreamType streamType, String message);

    }

    /**
     * Type of the stream in a speed test (download or upload)
     */
    public enum StreamType {
        UPLOAD, DOWNLOAD
    }

    /**
     * Holder for speed test measurement
     */
    public class SpeedTestSample {

        /**
         * interval timestamp
         */
        public final long timestamp = System.currentTimeMillis();

        /**
         * offset from the start in miliseconds
         */
        public final long offset;

        /**
         * average speed of the interval
         */
        public final double avgSpeed;

        public SpeedTestSample(long timestampOffsetValue, double avgSpeed) {
            this.offset = timestampOffsetValue;
            this.avgSpeed = avgSpeed;
        }

    }

    /**
     * Inner (non-static) class, so instances need an enclosing SpeedTestTask.
     */
    public class NegativeResponseException extends Exception {

        public NegativeResponseException(String message) {
            super(message);
        }

    }

    public SpeedTestTask(Context context) {
        super(context);
    }

    /**
     * Gets URL of test resource
     *
     * @return URL string
     */
    public String getUrl() {
        // Throws if setUrl has not been called.
        return url.toString();
    }

    /**
     * Gets size of the quota in bytes
     *
     * @return bytes
     */
    public Long getTestSize() {
        return maxBytesTransferred;
    }

    /**
     * Gets length of quota data packet
     *
     * @return bytes
     */
    public int getLineLength() {
        return lineLength;
    }

    /**
     * Gets result of check if the test is run as a result of user action
     *
     * @return Boolean
     */
    public boolean getIsUserInitiated() {
        return userInitiated;
    }

    /**
     * Sets URL of test resource
     *
     * @param url
     */
    public void setUrl(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    /**
     * Sets maximum test size
     *
     * @param bytes maximum number of bytes to be transferred
     */
    public void setMaxTestSize(Long bytes) {
        this.maxBytesTransferred = bytes;
    }

    /**
     * Sets length of a data packet
     *
     * @param lineLength
     */
    public void setLineLength(int lineLength) {
        this.lineLength = lineLength;
    }

    /**
     * Sets speed test listener
     * @param listener
     */
    public void setListener(SpeedTestTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Inits HTTP connection
     * @param urlConnection
     */
    protected static void setUpUrlConnection(HttpURLConnection urlConnection) {
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(20000);
        urlConnection.setInstanceFollowRedirects(true);
        // Identity encoding asks the server not to compress, so the bytes counted match the bytes
        // sent on the wire.
        urlConnection.setRequestProperty("Accept-Encoding", "identity");
    }

    /**
     * Generates new data sample
     */
    protected void newSample() {
        // Time since the previous sample; if it is 0 the speed below becomes infinite or NaN.
        final long sampleSize = System.currentTimeMillis() - lastUpdate;
        lastSampleBytes = bytesTransferred - bytesTransferredLastSample;
        bytesTransferredLastSample = bytesTransferred;
        lastUpdate = System.currentTimeMillis();
        // Bytes per ms to bits per second: times 8 bits and 1000 ms; e.g. 50000 bytes over 200 ms
        // gives 2000000 bit/s.
        lastSampleSpeed = ((float) lastSampleBytes * 8000) / (float) sampleSize;
        // Offset is measured from testStart; timestamp is taken when the sample is created.
        samples.add(new SpeedTestSample(lastUpdate - testStart, lastSampleSpeed));
        publishProgress();
    }

    @Override
    protected void onPreExecute() {
        // Does not call super, so testStart stays 0 unless a subclass sets it; elapsed times then
        // count from the epoch.
        if (listener != null) {
            listener.onSpeedTestBeforeStarted(this.streamType);
        }
    }

    @Override
    protected void onProgressUpdate(Void... args) {
        if (listener != null) {
            long timeElapsed = System.currentTimeMillis() - testStart;
            listener.onSpeedTestProgressUpdate(this.streamType, bytesTransferred, timeElapsed, lastSampleSpeed);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        if (listener != null) {
            long timeElapsed = System.currentTimeMillis() - testStart;
            listener.onSpeedTestCancelled(this.streamType, bytesTransferred, timeElapsed, samples);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (result) {
                long timeElapsed = System.currentTimeMillis() - testStart;
                listener.onSpeedTestFinished(this.streamType, bytesTransferred, timeElapsed, samples);
            } else {
                listener.onSpeedTestError(this.streamType, responseMessage);
            }
        }
    }

    /**
     * Gets length of data packet by network connection type
     *
     * @param context app context
     * @return packet length in bytes
     */
    protected int getLineLengthByNetworkType(Context context) {

        int length = 512;

        // Unknown network types keep the 512 byte default.
        switch (NetworkInfoProvider.getDataNetworkType(context)) {

            case "GPRS":
            case "EDGE":
                length = 64;
                break;

            case "UMTS":
            case "HSDPA":
            case "HSPA":
            case "HSPAP":
            case "WIFI":
                length = 2048;
                break;

            case "LTE":
            case "ETHERNET":
                length = 4096;
                break;

        }

        return length;

    }

}
