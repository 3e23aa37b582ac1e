/*
 * Pins the two rules DataSyncManager works by. canSync decides from the network, the battery,
 * roaming and the time since the last sync whether a sync may run. sync sends each table's rows
 * that come after the last id the stub service holds. Each test starts from Phone.setUp, on Wi-Fi
 * at 80 % battery as the first test's comments state, with a new manager.
 */
package cz.o2.mujsignal.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.Stubs;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.database.DatabaseClient;

/** The rules the sync rests on: when it may run, and its batches by last id. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {

    /**
     * Rebuilt before each test, after Phone.setUp has reset the fixture.
     */
    DataSyncManager manager;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        manager = new DataSyncManager(Phone.app());
    }

    /**
     * Writes into the sync preference file a last-sync time the given number of minutes before
     * now.
     */
    static void lastSyncMinutesAgo(long minutes) {
        PreferenceManager.putLong(Phone.app(), Phone.app().getString(R.string.sync_pref_file),
                Phone.app().getString(R.string.sync_pref_last_sync), System.currentTimeMillis() - minutes * 60000);
    }

    /**
     * Switches from Wi-Fi to mobile data and sets the operator that the TelephonyManager shadow
     * reports. It then sets the roaming flag of the active NetworkInfo by reflection.
     */
    static void offHomeNetworkOnMobileData(boolean roaming) {
        Phone.wifi(false);
        TelephonyManager tm = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("23003");
        ConnectivityManager cm = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ReflectionHelpers.callInstanceMethod(cm.getActiveNetworkInfo(), "setRoaming",
                ReflectionHelpers.ClassParameter.from(boolean.class, roaming));
    }

    @Test
    public void syncsByNetworkBatteryAndTheTimeSinceTheLastSync() {
        // never synced, on Wi-Fi
        assertTrue(manager.canSync());
        // on Wi-Fi and 80 % battery: three hours must have passed
        lastSyncMinutesAgo(120);
        // 120 minutes falls short of the three hours; 200 minutes passes them.
        assertFalse(manager.canSync());
        lastSyncMinutesAgo(200);
        assertTrue(manager.canSync());
        // charging: half an hour is enough
        Phone.battery(50, true);
        // Forty minutes passes the half hour, while twenty does not.
        lastSyncMinutesAgo(40);
        assertTrue(manager.canSync());
        lastSyncMinutesAgo(20);
        assertFalse(manager.canSync());
        // on low battery only a day-old sync is sent
        Phone.battery(15, false);
        // Ten hours is still short of a day; twenty-five hours passes it.
        lastSyncMinutesAgo(600);
        assertFalse(manager.canSync());
        lastSyncMinutesAgo(25 * 60);
        assertTrue(manager.canSync());
    }

    @Test
    public void onOtherMobileNetworksTheSettingsDecide() {
        offHomeNetworkOnMobileData(false);
        // Off the home network on mobile data, the sync waits for the background mobile transfer
        // setting. commit writes that setting before the next check.
        assertFalse(manager.canSync());
        Phone.app().getSharedPreferences(Phone.app().getString(R.string.settings_pref_file), Context.MODE_PRIVATE).edit()
                .putBoolean(Phone.app().getString(R.string.pref_background_mobile_transfer_key), true).commit();
        assertTrue(manager.canSync());

        // roaming needs its own consent, whatever else holds
        offHomeNetworkOnMobileData(true);
        // Roaming refuses the sync even though the mobile transfer setting is still on.
        assertFalse(manager.canSync());
        Phone.app().getSharedPreferences(Phone.app().getString(R.string.settings_pref_file), Context.MODE_PRIVATE).edit()
                .putBoolean(Phone.app().getString(R.string.pref_roaming_data_enabled_key), true).commit();
        assertTrue(manager.canSync());
    }

    @Test
    public void eachTableIsSentInBatchesAfterTheLastSyncedId() throws Exception {
        DatabaseClient db = new DatabaseClient(Phone.app());
        // Three calls are stored before any sync.
        for (int i = 0; i < 3; i++) db.newCall();
        // try-with-resources closes the stubs even when an assertion fails.
        try (Stubs stubs = Stubs.startAll()) {
            manager.sync();
            assertEquals(3, stubs.sync.rows(Phone.IMEI, "call").size());
            // the next sync starts after the last id the service holds
            db.newCall();
            // Twenty-five hours back, so the time rule lets the second sync run.
            lastSyncMinutesAgo(25 * 60);
            // A new manager, so the starting id cannot come from anything the first sync kept in
            // memory.
            new DataSyncManager(Phone.app()).sync();
            assertEquals(4, stubs.sync.rows(Phone.IMEI, "call").size());
            // The fourth synced row is the call added after the first batch, not a repeat of an
            // earlier one.
            assertEquals(4L, stubs.sync.rows(Phone.IMEI, "call").get(3).getLong("id"));
        }
    }
}
