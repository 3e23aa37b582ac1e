/*
 * Drives the background path end to end under Robolectric. The dashboard arms a repeating alarm,
 * and its broadcast starts the orchestrator and the radio sampling. The sampling stores a radio
 * report and a speed test, and the sync posts the stored rows to the stub services that Stubs
 * starts. Each test begins from Phone.setUp and closes any stubs it opened. Most tests first
 * accept the terms, because without them the receivers start nothing, as the last test checks.
 * Whether a sync is due depends on the last-sync preference, which syncDue moves back.
 */
package cz.o2.mujsignal.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.Stubs;
import cz.o2.mujsignal.activity.DashboardActivity;
import cz.o2.mujsignal.services.OrchestratorService;
import cz.o2.mujsignal.services.RadioDiagService;
import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.database.DatabaseClient;
import cz.o2.mujsignal.utils.database.SpeedTestDatabaseClient;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.location.CurrentLocationProvider;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;
import stubs.SyncStub;

/** Job 6: the alarm samples the radio in the background and the sync uploads what was stored. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    /**
     * Only the tests that need the stub services set this field, so it may still be null at
     * tear-down.
     */
    Stubs stubs;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        if (stubs != null) stubs.close();
    }

    static AlarmManager alarms() {
        return (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Picks the alarm whose intent goes to a class ending in AlarmReceiver with the
     * START_ORCHESTRATOR action. It returns null when no such alarm is scheduled, so reading the
     * interval would then throw.
     */
    static ShadowAlarmManager.ScheduledAlarm orchestratorAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("AlarmReceiver")
                    && "START_ORCHESTRATOR".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Writes one usage bucket under the total pseudo UID, stamped now and on the fixture's Wi-Fi
     * network. The sync later uploads it as a usage row.
     */
    static void storeUsage(long bytes) {
        new UsageDatabaseClient(Phone.app()).saveUsageBucket(UsageSnapshot.TOTAL_PSEUDO_UID,
                System.currentTimeMillis(), bytes, 0, Phone.WIFI_NAME, "WIFI", "");
    }

    /** Lets the last sync lie a day back, so that the next one is due. */
    static void syncDue() {
        // Twenty-five hours is longer than every wait DataSyncManagerTest checks, including the
        // full day required on low battery.
        PreferenceManager.putLong(Phone.app(), Phone.app().getString(R.string.sync_pref_file),
                Phone.app().getString(R.string.sync_pref_last_sync), System.currentTimeMillis() - 25 * 3600 * 1000L);
    }

    /**
     * Returns -1 when the stub holds no rows for the table.
     */
    static long maxId(SyncStub sync, String table) throws Exception {
        long max = -1;
        for (JSONObject row : sync.rows(Phone.IMEI, table)) max = Math.max(max, row.getLong("id"));
        return max;
    }

    @Test
    public void theAlarmSamplesTheRadioAndTheSyncUploadsItOnce() throws Exception {
        LegalUtils.setTermsAccepted(Phone.app());
        stubs = Stubs.startAll();
        // A call row is stored before anything runs, so the first sync has a call to send.
        new DatabaseClient(Phone.app()).newCall();
        storeUsage(1000);

        // Setting up the dashboard schedules the orchestrator alarm that the rest of the test
        // fires.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = orchestratorAlarm();
        assertEquals(1440000, alarm.interval); // 0.4 of an hour at 80 % battery

        // the alarm fires: the orchestrator syncs and starts the radio sampling, which orders a
        // Wi-Fi scan, runs the first speed test and waits for a location
        alarm.operation.send();
        // Runs the queued broadcast so that its receiver starts the services.
        shadowOf(Looper.getMainLooper()).idle();
        // Creates and runs each service the broadcast started; the radio sampling comes first in
        // the list.
        List<android.app.Service> running = Phone.runStartedServices();
        assertTrue(running.get(0) instanceof RadioDiagService);
        // Answers the Wi-Fi scan the sampling ordered; the next idle delivers the broadcast.
        Phone.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the sampling the location it is waiting for.
        Phone.locate(50.08, 14.42, 40f);

        DatabaseClient db = new DatabaseClient(Phone.app());
        assertNotNull(db.getLatestRadioReport(true));
        SpeedTestDatabaseClient tests = new SpeedTestDatabaseClient(Phone.app());
        // The speed test is stored later, so the test polls for it for up to 60000 ms instead of
        // asserting at once.
        Phone.waitFor(() -> tests.getLastSpeedTest() != null, 60000);
        assertNotNull("the autonomous speed test is stored", tests.getLastSpeedTest());
        assertEquals(1L, (long) tests.getLastSpeedTest().getInt("autonomous"));

        // the first sync took the settings: the next alarm follows them (0.5 of two hours)
        syncDue();
        Phone.runStartedServices(); // the orchestrator the scan results started
        assertEquals(3600000, orchestratorAlarm().interval);
        SyncStub sync = stubs.sync;
        // One row per table shows that the first sync sent each stored item exactly once.
        assertEquals(1, sync.rows(Phone.IMEI, "radio_report").size());
        assertTrue(sync.rows(Phone.IMEI, "radio_report").get(0).toString().contains("1234567"));
        assertEquals(1, sync.rows(Phone.IMEI, "speed_test").size());
        assertEquals(1, sync.rows(Phone.IMEI, "usage").size());
        assertEquals(1, sync.rows(Phone.IMEI, "call").size());

        // a second sync sends only what is newer than the ids lastSync answers
        long newCall = new DatabaseClient(Phone.app()).newCall();
        syncDue();
        // A fresh manager instance, so nothing from the first sync carries over in memory.
        new DataSyncManager(Phone.app()).sync();
        assertEquals(2, sync.rows(Phone.IMEI, "call").size());
        // The highest synced call id belongs to the new call. The other tables stay at one row
        // because nothing newer was stored in them.
        assertEquals(newCall, maxId(sync, "call"));
        assertEquals(1, sync.rows(Phone.IMEI, "radio_report").size());
        assertEquals(1, sync.rows(Phone.IMEI, "speed_test").size());
    }

    @Test
    public void aLocationErrorEndsTheSampling() {
        LegalUtils.setTermsAccepted(Phone.app());
        // a transfer in progress: no speed test joins the sampling
        shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        // Starts the sampling service directly, without going through any broadcast.
        RadioDiagService sampling = Robolectric.buildService(RadioDiagService.class, new Intent()).create().startCommand(0, 1).get();
        sampling.onLocationError(CurrentLocationProvider.GOOGLE_API_CONNECTION_FAILED);
        // The location error alone is enough to make the service stop itself.
        assertTrue(shadowOf(sampling).isStoppedBySelf());
    }

    @Test
    public void whatTheServiceMissedWhileDownIsSentByTheNextSync() throws Exception {
        LegalUtils.setTermsAccepted(Phone.app());
        storeUsage(1000);
        new DataSyncManager(Phone.app()).sync(); // nobody answers

        // The stubs come up only after the failed attempt.
        stubs = Stubs.startAll();
        // Moves the last sync back so the time rule cannot block the retry, whatever the failed
        // attempt recorded.
        syncDue();
        new DataSyncManager(Phone.app()).sync();
        // The usage row stored before the failed attempt arrives exactly once.
        assertEquals(1, stubs.sync.rows(Phone.IMEI, "usage").size());
    }

    @Test
    public void withoutAcceptedTermsTheReceiversStartNothing() throws Exception {
        // Seven system broadcasts, plus the explicit alarm broadcast sent after them.
        String[] actions = { Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_BATTERY_OKAY, Intent.ACTION_SHUTDOWN,
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, android.location.LocationManager.PROVIDERS_CHANGED_ACTION };
        for (String action : actions) Phone.app().sendBroadcast(new Intent(action));
        // Addressed by class name, so only AlarmReceiver receives it.
        Phone.app().sendBroadcast(new Intent("START_ORCHESTRATOR").setClassName(Phone.app(), "cz.o2.mujsignal.modules.receiver.AlarmReceiver"));
        shadowOf(Looper.getMainLooper()).idle();
        // With the terms not accepted, no service has started and no alarm is armed.
        assertNull(shadowOf(Phone.app()).getNextStartedService());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        // once accepted, each system receiver starts its service or arms the alarms
        LegalUtils.setTermsAccepted(Phone.app());
        for (String action : actions) Phone.app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the started-service intents while draining the queue.
        int started = 0;
        while (shadowOf(Phone.app()).getNextStartedService() != null) started++;
        // Seven broadcasts give six started services, so one of the seven starts none.
        assertEquals(actions.length - 1, started);
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
    }
}
