/*
 * Pins OrchestratorService.getAlarmInterval, which gives the alarm period in milliseconds from the
 * battery state and the minimum and maximum snapshot interval settings. By default, charging or 95
 * % gives 900000 (15 minutes) and 50 % gives 1440000 (24 minutes). 30 % gives 2700000 (45 minutes)
 * and 10 % gives 3600000 (one hour).
 */
package cz.o2.mujsignal.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.PreferenceManager;

/** The background interval follows the battery, within the snapshot interval settings. */
@RunWith(RobolectricTestRunner.class)
public class OrchestratorServiceTest {

    @Test
    public void theIntervalFollowsTheBatteryWithinItsBounds() throws Exception {
        Phone.setUp();
        Phone.battery(50, true);
        assertEquals(900000, OrchestratorService.getAlarmInterval(Phone.app()));
        Phone.battery(95, false);
        assertEquals(900000, OrchestratorService.getAlarmInterval(Phone.app()));
        Phone.battery(50, false);
        assertEquals(1440000, OrchestratorService.getAlarmInterval(Phone.app()));
        Phone.battery(30, false);
        assertEquals(2700000, OrchestratorService.getAlarmInterval(Phone.app()));
        Phone.battery(10, false);
        assertEquals(3600000, OrchestratorService.getAlarmInterval(Phone.app()));

        // the settings move the bounds; a maximum below the hour is raised to it
        PreferenceManager.putString(Phone.app(), Phone.app().getString(R.string.pref_max_snapshot_interval_key), "7200000");
        // At 10 % the interval follows the maximum up to 7200000, two hours.
        assertEquals(7200000, OrchestratorService.getAlarmInterval(Phone.app()));
        PreferenceManager.putString(Phone.app(), Phone.app().getString(R.string.pref_max_snapshot_interval_key), "600000");
        // A ten-minute maximum is raised to the hour, so 10 % stays at 3600000.
        assertEquals(3600000, OrchestratorService.getAlarmInterval(Phone.app()));
        Phone.battery(50, true);
        PreferenceManager.putString(Phone.app(), Phone.app().getString(R.string.pref_min_snapshot_interval_key), "1800000");
        // While charging, a half-hour minimum lifts the interval from 900000 to 1800000.
        assertEquals(1800000, OrchestratorService.getAlarmInterval(Phone.app()));
    }
}
