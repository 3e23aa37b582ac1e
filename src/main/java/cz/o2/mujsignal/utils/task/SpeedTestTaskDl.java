/*
 * Measures download speed by streaming a randomly chosen test file in chunks sized by the network
 * type. onPreExecute must run first, because it builds the URL list that doInBackground picks
 * from. The read loop adds every chunk to bytesTransferred, but checks the stop limits and records
 * samples every updateInterval only once measurementDelay has passed. On success testStart and
 * testEnd bracket the transfer; on failure responseMessage holds a localized error and false is
 * returned.
 */
package cz.o2.mujsignal.utils.task;

import android.content.Context;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An {@link AsyncTask} that measures the downstream speed.
 */
public class SpeedTestTaskDl extends SpeedTestTask {
    public static final String PREFERENCE_DOMAIN = "SpeedTest";

    public static final String DL_TEST_URL1 = "http://host1.speedtest.nforce.com/speedtest/random4000x4000.jpg";
    public static final String DL_TEST_URL2 = "http://host2.speedtest.nforce.com/speedtest/random4000x4000.jpg";
    public static final String DL_TEST_URL3 = "http://host3.speedtest.nforce.com/speedtest/random4000x4000.jpg";
    public static final String DL_TEST_URL4 = null;
    public static final String DL_TEST_URL5 = null;

    /**
     * Candidate download URLs, filled in onPreExecute with null entries removed.
     */
    protected ArrayList<String> mTestFiles;

    /**
     * @param context Application context
     */
    public SpeedTestTaskDl(Context context) {
        super(context);
        streamType = StreamType.DOWNLOAD;
        // Size of each read, chosen from the current data network type.
        lineLength = getLineLengthByNetworkType(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mTestFiles = new ArrayList<>();
        mTestFiles.add(PreferenceManager.getStringConstant(this.getClass(), context, "DL_TEST_URL1"));
        mTestFiles.add(PreferenceManager.getStringConstant(this.getClass(), context, "DL_TEST_URL2"));
        mTestFiles.add(PreferenceManager.getStringConstant(this.getClass(), context, "DL_TEST_URL3"));
        mTestFiles.add(PreferenceManager.getStringConstant(this.getClass(), context, "DL_TEST_URL4"));
        mTestFiles.add(PreferenceManager.getStringConstant(this.getClass(), context, "DL_TEST_URL5"));
        // Drops null entries so the random pick in doInBackground only lands on configured URLs.
        mTestFiles.removeAll(Collections.singleton(null));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Loops until url is set; an empty list makes nextInt(0) throw, which the generic
            // catch turns into a failed test.
            while(url == null) {
                Random r = new Random();
                url = new URL(mTestFiles.get(r.nextInt(mTestFiles.size())));
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            setUpUrlConnection(urlConnection);
            
            // Any status other than HTTP 200 aborts before timing starts and reports the
            // exception's message.
            if(urlConnection.getResponseCode() != 200) {
                throw new NegativeResponseException(context.getString(R.string.connectionFailed));
            }

            final BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
            byte[] buffer = new byte[lineLength];

            // Timing starts after the connection and status check, so setup latency is left out of
            // the measured speed.
            testStart = System.currentTimeMillis();
            int bytesRead;
            while((bytesRead = is.read(buffer, 0, lineLength)) != -1) {
                bytesTransferred += bytesRead;

                long testDuration = System.currentTimeMillis() - testStart;
                // Bytes read during the warm-up delay still count toward bytesTransferred; they
                // only skip the limit checks and sampling.
                if(testDuration < measurementDelay) {
                    continue;
                }

                if(
                    (maxTestDuration != null && System.currentTimeMillis() - testStart >= maxTestDuration)
                    || (maxBytesTransferred != null && bytesTransferred >= maxBytesTransferred)
                    || isCancelled()) {
                    break;
                }

                // save measured sample
                if(System.currentTimeMillis() >= lastUpdate + updateInterval) {
                    newSample();
                }
            }
            // Reached on end of stream or a break; not set when an exception aborts the test.
            testEnd = System.currentTimeMillis();

        } catch (IOException e) {
            e.printStackTrace();
            responseMessage = context.getString(R.string.connectionFailed);
            return false;
        } catch(NegativeResponseException e) {
            e.printStackTrace();
            responseMessage = e.getMessage();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            responseMessage = context.getString(R.string.connectionFailed);
            return false;
        } finally {
            // Runs on every path, including the early returns in the catch blocks.
            if (urlConnection != null) urlConnection.disconnect();
        }
        
        return true;
    }
}
