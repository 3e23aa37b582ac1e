package cz.o2.mujsignal.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.DatabaseClient;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.SpeedTestDatabaseClient;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;
import cz.o2.mujsignal.utils.location.CurrentLocationProvider;
import cz.o2.mujsignal.utils.radio.RadioInterfaceReport;
import cz.o2.mujsignal.utils.speedtest.SpeedTest;
import cz.o2.mujsignal.utils.task.SpeedTestTask;

import java.util.ArrayList;
import java.util.Random;

/**
 * RadioDiagService takes a snapshot of the observed radio cells at the current location and saves it via the
 * DatabaseClient.
 */
public class RadioDiagService extends BaseService implements CurrentLocationProvider.CurrentLocationListener, SpeedTest.SpeedTestDlListener {

    /**
     * The chance, times 100 (to get percentage), of performing a speed test on a radio snapshot.
     */
    public static final float RANDOM_SPEED_TEST_CHANCE = 0.15f;
    /**
     * Minimum interval between two consecutive speed test samples in milliseconds.
     */
    public static final long SPEED_TEST_MIN_INTERVAL = 6 * DateUtils.HOUR_IN_MILLIS;
    /**
     * Minimum GPS accuracy we want to reach in meters.
     */
    public static final float MIN_ACCURACY = 100f;
    /**
     * Number of retries in case NO cells are found.
     */
    public static final long MAX_RADIO_ATTEMPTS = 5L;
    /**
     * The preference domain used with the {@link PreferenceManager}.
     */
    public static final String PREFERENCE_DOMAIN = "Radio";
    /**
     * The current location for this sample/speed test.
     */
    protected Location mLocation;
    /**
     * The speed test:
     */
    protected SpeedTest mSpeedTest;
    /**
     * The Wi-Fi receiver instance.
     */
    protected WifiScanReceiver mWifiReceiver = new WifiScanReceiver();
    /**
     * Shared radio diagnosis database client.
     */
    protected DatabaseClient dbh;
    /**
     * Shared speed test database client.
     */
    protected SpeedTestDatabaseClient sDbh;

    /**
     * The snapshot is driven asynchronously: first an optional speed test, then an optional Wi-Fi
     * scan, then a location request, and finally createReport, which calls stopSelf.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read the service intent source
        ServiceIntentSource source = (ServiceIntentSource) intent.getSerializableExtra(EXTRA_INTENT_SOURCE);

        // source may be null if the starter put no EXTRA_INTENT_SOURCE extra.
        LogUtil.w("RadioDiagService started by " + source);

        // Init speed test in the background until we get a location:
        if (needsSpeedTest())
            initSpeedTest();

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // A scan is attempted when scanning is always available, even with Wi-Fi switched off.
        if (wifi != null && (wifi.isScanAlwaysAvailable() || wifi.isWifiEnabled())) {
            // If Wi-Fi is enabled and Wi-Fi scan on:
            boolean scanOrdered = wifi.startScan();

            if (scanOrdered) {
                // The receiver is registered only when startScan returned true. Its onReceive is
                // the only path to requestLocation in this branch.
                registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                LogUtil.w("Ordering Wi-Fi scan");
            } else {
                LogUtil.w("Wi-Fi scan failed");
                // No scan results will arrive, so request the location right away
                requestLocation();
            }
        } else {
            // If wi-fi is disabled or wi-fi scan not allowed, we need to get location via means other than wi-fi
            // that's why we request a location update:
            requestLocation();
        }

        // The service is not restarted by the system if it is killed before finishing.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The receiver may already have been unregistered in requestLocation, or never
            // registered. The exception is swallowed for those cases.
            unregisterReceiver(mWifiReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered.
        }
    }

    /**
     * Tries to get a location update via means other than Wi-Fi.
     */
    protected void requestLocation() {
        LogUtil.w("Requesting location");

        // The Wi-Fi receiver is no longer needed once location has been requested
        try {
            // After a scan result arrives, this unregistration also stops later scan broadcasts
            // from triggering more location requests.
            unregisterReceiver(mWifiReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered.
        }

        // Timeouts are 60 s and 30 s. The accuracy limit comes from the preference, defaulting to
        // 100 m.
        new CurrentLocationProvider(this, this, 60 * DateUtils.SECOND_IN_MILLIS, getMinAccuracy(), 30 * DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Determines if we need to start a speed test.
     *
     * @return true if we need to start a speed test
     */
    protected boolean needsSpeedTest() {
        boolean res = false;

        // Do not take speed tests when we're roaming
        if (NetworkInfoProvider.isRoaming(getApplicationContext())) {
            LogUtil.w("RadioDiagService: not initializing speed test because we're roaming.");
        } else {
            // Do not take speed test while another data transfer is in progress (excluding this one):
            if (!isDataTransferInProgress() && CurrentLocationProvider.isLocationProviderAvailable(getApplicationContext(), getMinAccuracy())) {
                // This branch runs only when not roaming, when no other data activity is reported,
                // and when a provider can reach the accuracy limit.
                ResultHandler lastResult = ((SpeedTestDatabaseClient) getDatabaseHandler(SpeedTestDatabaseClient.class)).getLastSpeedTest();

                // When no speed test has ever been stored, one runs without the random draw.
                if (lastResult == null) {
                    // No speed test has been taken yet:
                    res = true;
                } else if (new Random().nextInt(100) < getFloatConstant("RANDOM_SPEED_TEST_CHANCE") * 100)
                    // Within a very small chance though, we take the speed test:
                    res = lastResult.getLong(Database.COL_TEST_TIMESTAMP) <= System.currentTimeMillis() - getLongConstant("SPEED_TEST_MIN_INTERVAL");
            }
        }

        return res;
    }

    /**
     * Init speed test in the background. The download test starts right away; the user's location
     * is passed to the speed test once it has been found.
     */
    protected void initSpeedTest() {
        // A running test is left alone, so repeated starts of this service do not create parallel
        // tests.
        if (mSpeedTest == null || !mSpeedTest.isRunning()) {
            mSpeedTest = new SpeedTest(getApplicationContext());
            // Background tests use a 5 s download and a 750 ms delay. There is no upload, and the
            // test does not fetch its own location; it gets the location from this service.
            mSpeedTest.downloadTest.setTestDuration(5 * (int) DateUtils.SECOND_IN_MILLIS);
            mSpeedTest.downloadTest.setDelay(750);
            mSpeedTest.setUserInitiated(false);
            mSpeedTest.setTestUpload(false);
            mSpeedTest.setGetLocation(false);
            mSpeedTest.setDownloadListener(this);
            mSpeedTest.start();
        }
    }

    @Override
    public boolean onLocationFound(Location location) {
        LogUtil.w(String.valueOf(location));

        // A null location produces no report, and the service stops without one.
        if (location != null) {
            // createReport may call stopSelf, but mLocation is still stored afterwards for the
            // pending download callback.
            createReport(location);
            mLocation = location;

            // If the download has already finished, the location is handed over here. Otherwise
            // onSpeedTestDlFinished does it, which covers both orderings.
            if (mSpeedTest != null && mSpeedTest.isFinished())
                mSpeedTest.onLocationFound(location);
        } else
            stopSelf();

        return true;
    }

    @Override
    public void onLocationError(int errorCode) {
        stopSelf();
    }

    /**
     * Creates a radio report to be handled by {@link DatabaseClient} and saves it.
     *
     * @param location the location of the report
     */
    protected void createReport(Location location) {
        createReport(location, 0);
    }

    /**
     * Creates a radio report to be handled by {@link DatabaseClient} and saves it.
     *
     * @param location the location of the report
     * @param attempt  the number of the current attempt. We may sometimes want to ignore that no cells were observed and still save the report.
     */
    protected void createReport(Location location, int attempt) {
        RadioInterfaceReport report = new RadioInterfaceReport(this, location);

        // With MAX_RADIO_ATTEMPTS = 5, attempts 0 to 5 are made, up to six reports in total. The
        // last one is saved even if it has no cells, so the service always stops.
        if (report.size() > 0 || attempt >= getLongConstant("MAX_RADIO_ATTEMPTS")) {
            getDatabaseHandler().saveRadioReport(report);
            stopSelf();
        } else if (attempt < getLongConstant("MAX_RADIO_ATTEMPTS")) {
            LogUtil.w("Attempt " + String.valueOf(attempt) + ": not saving the report because no cells were identified");

            // Each retry runs immediately, with no delay, and reuses the same location.
            createReport(location, attempt + 1);
        }
    }

    /**
     * Determines if any data transfer is in progress (not from this class).
     *
     * @return true if another data transfer is in progress.
     */
    protected boolean isDataTransferInProgress() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Any data activity other than DATA_ACTIVITY_NONE counts, including activity from this
        // app.
        return telephonyManager.getDataActivity() != TelephonyManager.DATA_ACTIVITY_NONE;
    }

    /**
     * Gets the minimum accuracy for location provider.
     *
     * @return the minimum accuracy in meters.
     */
    protected float getMinAccuracy() {
        return PreferenceManager.getFloat(getApplicationContext(), R.string.pref_min_accuracy_key, getFloatConstant("MIN_ACCURACY"));
    }

    /**
     * Gets the database handler instance for radio reports.
     *
     * @return the database handler instance for radio reports.
     */
    protected DatabaseClient getDatabaseHandler() {
        return getDatabaseHandler(null);
    }

    /**
     * Gets either the radio report or speed test database handler instance.
     *
     * @param cls the type. {@code SpeedTestDatabaseClient} for speed test database client,
     *            anything else for radio report database client.
     * @return the database handler.
     */
    protected DatabaseClient getDatabaseHandler(Class cls) {
        if (cls == SpeedTestDatabaseClient.class) {
            if (sDbh == null)
                sDbh = new SpeedTestDatabaseClient(this);

            return sDbh;
        } else {
            if (dbh == null)
                dbh = new DatabaseClient(this);

            return dbh;
        }
    }

    @Override
    public void onSpeedTestDlBeforeStarted() {
        // Do nothing
    }

    @Override
    public void onSpeedTestDlProgressUpdate(long totalBytesTransferred, long timeElapsedFromStart, float download) {
        // Do nothing
    }

    @Override
    public void onSpeedTestDlFinished(long totalBytesTransferred, long timeElapsed, ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        // When the location is not known yet, onLocationFound forwards it once the test has
        // finished.
        if (mLocation != null)
            mSpeedTest.onLocationFound(mLocation);
    }

    @Override
    public void onSpeedTestDlError(String message) {
        // Do nothing
    }

    @Override
    public void onSpeedTestDlCancelled(long totalBytesTransferred, long timeElapsed, ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        // Do nothing
    }

    /**
     * Wi-Fi scan receiver, we use this to get Wi-Fi scan results.
     */
    class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The location is requested once scan results have been broadcast.
            requestLocation();
        }
    }
}
