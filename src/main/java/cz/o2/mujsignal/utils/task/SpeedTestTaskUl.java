/*
 * Measures upload speed by streaming a fixed buffer to a configured URL with chunked transfer
 * encoding until a time or byte limit is hit or the task is cancelled. The buffer size, and so the
 * chunk size, comes from the network type. As in the download task, bytes sent during
 * measurementDelay are counted, but limits and samples are checked only after it passes. On
 * success testStart and testEnd are set; on failure responseMessage is set and false is returned.
 */
package cz.o2.mujsignal.utils.task;

import android.content.Context;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link AsyncTask} that measures the upstream speed.
 */
public class SpeedTestTaskUl extends SpeedTestTask {
    public static final String PREFERENCE_DOMAIN = "SpeedTest";

    public static final String UL_TEST_URL = "https://speedtest.example/speedtest/upload";

    /**
     * (long)100 << 20 is 104,857,600 bytes; the loop stops once bytesTransferred reaches it.
     */
    protected Long maxBytesTransferred = (long)100 << 20; // upload at most 100 MB

    /**
     * @param context Application context
     */
    public SpeedTestTaskUl(Context context) {
        super(context);
        streamType = StreamType.UPLOAD;
        lineLength = getLineLengthByNetworkType(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            url = new URL(PreferenceManager.getStringConstant(this.getClass(), context, "UL_TEST_URL"));

            urlConnection = (HttpURLConnection) url.openConnection();

            // Both output settings must be made before getOutputStream, or HttpURLConnection
            // rejects them; chunked mode lets the body stream without a known total length.
            urlConnection.setDoOutput(true);
            urlConnection.setChunkedStreamingMode(lineLength);

            setUpUrlConnection(urlConnection);

            final OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            final byte[] buffer = getUploadBytes();

            testStart = System.currentTimeMillis();
            // Loops until a break or an exception; continue jumps to the always-true condition, so
            // the warm-up branch keeps writing.
            do {
                os.write(buffer);
                bytesTransferred += buffer.length;

                long testDuration = System.currentTimeMillis() - testStart;
                if(testDuration < measurementDelay) {
                    continue;
                }

                if(
                    (maxTestDuration != null && System.currentTimeMillis() - testStart >= maxTestDuration)
                    || (maxBytesTransferred != null && bytesTransferred >= maxBytesTransferred)
                    || isCancelled()
                ) {
                    break;
                }

                // save measured sample
                if(System.currentTimeMillis() >= lastUpdate + updateInterval) {
                    newSample();
                }

            } while(true);
            // Set only when the loop ends through its break.
            testEnd = System.currentTimeMillis();
            
        } catch (IOException e) {
            e.printStackTrace();
            responseMessage = context.getString(R.string.connectionFailed);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            responseMessage = context.getString(R.string.connectionFailed);
            return false;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        
        return true;
    }

    /**
     * Builds lineLength ASCII 'a' characters, so a lineLength of 256 gives a 256-byte buffer.
     */
    protected byte[] getUploadBytes() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lineLength; i++) {
            sb.append("a");
        }
        return sb.toString().getBytes();
    }

    @Override
    protected int getLineLengthByNetworkType(Context context) {
        int lineLength;

        // Upload chunk sizes per network type: 256 for ETHERNET and LTE, 64 for the EVDO and CDMA
        // types, 8 for the listed 3G, WIFI and 2G types, and 32 for anything else.
        switch(NetworkInfoProvider.getDataNetworkType(context)) {
            case "ETHERNET":
            case "LTE":
                lineLength = 256;
                break;
            case "HSPAP":
            case "HSDPA":
            case "HSPA":
            case "UMTS":
            case "WIFI":
            case "EDGE":
            case "GPRS":
                lineLength = 8;
                break;
            case "EVDO-0":
            case "EVDO-A":
            case "EVDO-B":
            case "CDMA":
                lineLength = 64;
                break;
            default:
                lineLength = 32;
                break;
        }

        return lineLength;
    }
}
