package cz.o2.mujsignal.utils.task;

import android.content.Context;

import cz.o2.mujsignal.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asynchronous task that tests ping time to various servers
 * @see AsyncTask
 */
public class PingTestTask extends ConnectivityTestTask {

    /**
     * Packet size in bytes
     */
    public static final int PACKET_SIZE = 64;

    /**
     * Ping servers
     */
    protected static final String[] TARGET_SERVERS = {
            "8.8.8.8", // Google
            "8.8.4.4", // Google
            "217.31.204.130", //CZ.NIC
            "193.29.206.206",
    };

    /**
     * Packet loss measurement task listener
     * @see PingTestTask.PingTestTaskListener
     */
    protected PingTestTaskListener listener;

    /**
     * Average ping time
     */
    protected Double avgTime;

    /**
     * Total number of packets to be sent
     */
    protected Integer packetsTotal;

    /**
     * Number of packets to be sent for every server
     */
    protected int packetsPerServer = 6;

    /**
     * Number of sent packets
     */
    protected int packetsTransmitted = 0;

    /**
     * Number of received pong
     */
    protected int packetsReceived = 0;

    /**
     * Number of lost packets
     */
    protected int packetsLost = 0;

    /**
     * Response message
     */
    protected String responseMessage;

    /**
     * Delay before measurement (in packets)
     */
    protected int measurementDelay = 2;

    /**
     * Measured ping times
     */
    protected ArrayList<Double> samples = new ArrayList<>();

    /**
     * PingTestTaskListener results interface
     * @see AsyncTask
     */
    public static interface PingTestTaskListener extends ConnectivityTestTask.ConnectivityTestTaskListener {

        /**
         * Called before the task starts
         */
        public void onPingBeforeStarted();

        /**
         * Called at most once per updateInterval; avgTime is null until the first sample after the
         * skipped packets.
         */
        void onPingProgressUpdate(int packetsReceived, int packetsTotal, Double avgTime);

        /**
         * Called on task success
         *
         * @param avgTime         Average delay in milliseconds
         * @param packetsSent     Total number of packets sent
         * @param packetsReceived Total number of packets received in the opposite direction
         * @param packetsLost     Total number of lost packets
         */
        public void onPingFinished(Double avgTime, int packetsSent, int packetsReceived, int packetsLost);

        /**
         * Called when the task has been cancelled
         *
         * @param avgTime
         */
        public void onPingCancelled(Double avgTime);

        /**
         * Called on task failure
         * @param message
         */
        public void onPingError(String message);

    }

    /**
     * Initializes packet loss test task
     *
     * @param context Android context
     */
    public PingTestTask(Context context) {
        super(context);
    }

    /**
     * Sets listener for the task
     * @param listener
     */
    public void setListener(PingTestTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Sets number of packets that will be sent to each server
     * @param packetsPerServer
     */
    public void setPacketsPerServer(int packetsPerServer) {
        this.packetsPerServer = packetsPerServer;
        // Only fills the total if setPacketsTotal has not been called; a later call to this method
        // does not recompute it.
        if (packetsTotal == null) {
            packetsTotal = packetsPerServer * TARGET_SERVERS.length;
        }
    }

    /**
     * Sets total number of packets that will be sent
     * @param packetsTotal
     */
    public void setPacketsTotal(int packetsTotal) {
        this.packetsTotal = packetsTotal;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Default total is servers times packets per server, e.g. 4 * 6 = 24.
        if (packetsTotal == null) {
            packetsTotal = PingTestTask.TARGET_SERVERS.length * packetsPerServer;
        }
        if (listener != null) {
            listener.onPingBeforeStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... args) {

        // Overrides the start set in super.onPreExecute so the duration cap counts from the
        // background run.
        testStart = System.currentTimeMillis();

        // Matches lines in the output of the system ping tool; group 3 is the round trip time in
        // ms.
        Pattern pat = Pattern.compile("[0-9]+ bytes from [0-9\\.]+: icmp_seq=([0-9]+) ttl=([0-9]+) time=([0-9\\.]+) ms");
        Pattern patSummary = Pattern.compile("([0-9]+) packets transmitted, ([0-9]+) received");
        Runtime runtime = Runtime.getRuntime();

        for (String ip : TARGET_SERVERS) {

            try {

                // Caps the last server's count so the sum does not exceed packetsTotal; if it
                // reaches zero or below, ping gets a count it may reject.
                int packets = Math.min(packetsTotal - packetsTransmitted, packetsPerServer);

                // The packets asked of ping count as sent; replies are counted as they arrive.
                packetsTransmitted += packets;

                String command = "/system/bin/ping -c " + packets + " -s " + PACKET_SIZE + " " + ip;
                Process pingProcess = runtime.exec(command);


                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));

                int seq = 0;

                String line = "";
                while ((line = bufferedReader.readLine()) != null) {

                    Matcher m = pat.matcher(line);
                    Matcher summary = patSummary.matcher(line);

                    if (m.find()) {
                        packetsReceived++;
                        // The first measurementDelay replies per server (default 2) are skipped as
                        // warm-up.
                        if (seq++ >= measurementDelay) {
                            Double time = Double.valueOf(m.group(3));
                            if (time == null) continue;
                            // one-way time is taken as half of the round trip time
                            time = time / 2;
                            samples.add(time);
                            publishProgress();
                        }
                    }

                    // Hitting the time cap or cancellation ends the whole test with success,
                    // returning true.
                    if ((maxTestDuration != null && System.currentTimeMillis() - testStart >= maxTestDuration) || isCancelled()) {
                        pingProcess.destroy();
                        return true;
                    }

                    if (summary.find()) {

                        Integer transmitted = Integer.valueOf(summary.group(1));
                        Integer received = Integer.valueOf(summary.group(2));

                        if (received != null && transmitted != null) {
                            // Loss is taken from ping's own summary line for each server.
                            packetsLost += transmitted - received;
                        }

                    }

                }
                bufferedReader.close();
                pingProcess.destroy();

                // Stops moving to the next server once the cap has passed, even without the
                // in-loop check firing.
                if (maxTestDuration != null && System.currentTimeMillis() - testStart > maxTestDuration)
                    break;


            } catch (IOException e) {
                e.printStackTrace();
                responseMessage = context.getString(R.string.connectionFailed);
                return false;
            }

        }

        return true;

    }

    @Override
    protected void onProgressUpdate(Void... args) {

        if (listener == null) return;
        // Throttles callbacks; updates arriving within updateInterval ms are dropped.
        if (System.currentTimeMillis() - lastUpdate < updateInterval) return;

        updateTime();
        listener.onPingProgressUpdate(packetsReceived, packetsTotal, avgTime);
        lastUpdate = System.currentTimeMillis();

    }

    /**
     * Counts and averages ping results
     */
    protected void updateTime() {

        // With no samples avgTime stays null and listeners receive null.
        if (samples.size() == 0) return;

        double totalTime = 0;

        for (Double d : samples) {
            totalTime += d;
        }

        avgTime = totalTime / samples.size();

    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        if (listener != null) {
            updateTime();
            listener.onPingCancelled(avgTime);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            // doInBackground returns false when ping cannot be run or read.
            if (result) {
                updateTime();
                listener.onPingFinished(avgTime, packetsTransmitted, packetsReceived, packetsLost);
            } else {
                listener.onPingError(responseMessage);
            }
        }
    }

}
