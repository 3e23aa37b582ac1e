/*
 * Opens SettingsActivity, changes each preference as the UI would, and checks both the summary
 * shown and the value read back by its reader: OrchestratorService's alarm interval, DataPlan or
 * PreferenceManager. The opt-out tests confirm the last preference, run OptOutActivity and check
 * its phases. With Stubs running, every phase succeeds and the local rows, remote rows, alarms and
 * terms acceptance are cleared. Without them, the remote phase fails and the terms stay accepted.
 * Stubs are started only where a test needs the remote side, and are closed after that test.
 */
package cz.o2.mujsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;


import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.Stubs;
import cz.o2.mujsignal.modules.DataSyncManager;
import cz.o2.mujsignal.services.DataUsageCollectorService;
import cz.o2.mujsignal.services.OrchestratorService;
import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.database.DatabaseClient;
import cz.o2.mujsignal.utils.usage.DataPlan;
import cz.o2.mujsignal.views.FeedbackProgressWheel;
import cz.o2.mujsignal.views.OptOutPreference;

/** Job 5: the settings screen, each value read back by its reader, and the opt-out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndOptOutTest {

    /**
     * Set only by the test that starts the stubs and null otherwise, which tearDown checks.
     */
    Stubs stubs;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        LegalUtils.setTermsAccepted(Phone.app());
    }

    @After
    public void tearDown() {
        if (stubs != null) stubs.close();
    }

    static PreferenceFragment openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Gives the fragment time to build its list before rows are looked up.
        Phone.idle(100);
        // The preference fragment is found by its container, settingsContainer.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** What the list dialog does when an entry is picked. */
    static void pick(ListPreference preference, String value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // As with the dialog, the value is stored only if there is no listener or the listener
        // accepts the change; a vetoed pick keeps the old value.
        if (listener == null || listener.onPreferenceChange(preference, value)) preference.setValue(value);
    }

    /** The row the settings list shows for a preference. */
    static ViewGroup row(PreferenceFragment fragment, CharSequence title) {
        // Rows are matched by their title text, and only the list's current child views are
        // searched.
        ViewGroup list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            if (titleView != null && title.equals(titleView.getText())) return (ViewGroup) list.getChildAt(i);
        }
        // Fails the test instead of returning null, so a missing row is reported by its title.
        throw new AssertionError("no row " + title);
    }

    static Preference find(PreferenceFragment fragment, int key) {
        // Preferences are keyed by string resources, which are resolved here.
        return fragment.findPreference(Phone.app().getString(key));
    }

    @Test
    public void eachSettingShowsItsValueAndChangesWhatReadsIt() {
        PreferenceFragment fragment = openSettings();
        Context c = Phone.app();

        // the seek bar picks the longest interval, and its summary shows the entry
        Preference maxInterval = find(fragment, R.string.pref_max_snapshot_interval_key);
        ((SeekBar) row(fragment, maxInterval.getTitle()).getChildAt(1)).setProgress(1);
        // Progress 1 on the seek bar, the row's child at index 1, stores the entry shown as "2
        // hours". Two hours are 7,200,000 ms, and 0.4 of that gives the 2,880,000 asserted next.
        assertEquals("2 hours", String.valueOf(maxInterval.getSummary()));
        // at 80 % battery the orchestrator waits 0.4 of the longest interval
        assertEquals(2880000, (int) ReflectionHelpers.callStaticMethod(OrchestratorService.class, "getAlarmInterval",
                ReflectionHelpers.ClassParameter.from(Context.class, c)));

        // the plan's first day shows its stored value, under a title coloured as the enabled rows'
        Preference startDay = find(fragment, R.string.pref_data_plan_start_day_key);
        // 1 is the stored first day before any change.
        assertEquals("1", valueShown(fragment, startDay));
        Preference roaming = find(fragment, R.string.pref_roaming_data_enabled_key);
        // The start-day row's title must have the same colour as the enabled roaming switch row's
        // title.
        assertEquals(((TextView) row(fragment, roaming.getTitle()).findViewById(android.R.id.title)).getCurrentTextColor(),
                ((TextView) row(fragment, startDay.getTitle()).findViewById(android.R.id.title)).getCurrentTextColor());
        pick((ListPreference) startDay, "15");
        assertEquals("15", valueShown(fragment, startDay));
        // DataPlan reads the picked string back as the number 15.
        assertEquals(15, new DataPlan(c).getFirstDay());

        ListPreference minInterval = (ListPreference) find(fragment, R.string.pref_min_snapshot_interval_key);
        // 1,800,000 ms is 30 minutes, the summary checked next.
        pick(minInterval, "1800000");
        assertEquals("30 minutes", String.valueOf(minInterval.getSummary()));
        // With the battery at 50 and the flag set, the asserted interval is the shortest one
        // picked above, not a share of the longest.
        Phone.battery(50, true);
        // ReflectionHelpers calls the static method by name, whatever its visibility.
        assertEquals(1800000, (int) ReflectionHelpers.callStaticMethod(OrchestratorService.class, "getAlarmInterval",
                ReflectionHelpers.ClassParameter.from(Context.class, c)));

        ListPreference accuracy = (ListPreference) find(fragment, R.string.pref_min_accuracy_key);
        // Picked as the string "50.0", the value is read back as the float 50 and summarised as
        // "50 m".
        pick(accuracy, "50.0");
        assertEquals(50f, PreferenceManager.getFloat(c, R.string.pref_min_accuracy_key, -1f), 0f);
        assertEquals("50 m", String.valueOf(accuracy.getSummary()));

        ((SwitchPreference) find(fragment, R.string.pref_roaming_data_enabled_key)).setChecked(true);
        // setChecked writes the switch's value to storage at once, where PreferenceManager.getBool
        // reads it.
        assertTrue(PreferenceManager.getBool(c, R.string.pref_roaming_data_enabled_key));
        ((SwitchPreference) find(fragment, R.string.pref_get_feedback_for_every_call_key)).setChecked(true);
        assertTrue(PreferenceManager.getBool(c, R.string.pref_get_feedback_for_every_call_key));

        // on the home network the background mobile transfer is not the user's to change
        assertFalse(find(fragment, R.string.pref_background_mobile_transfer_key).isEnabled());

        // opened again, the summaries show what is stored
        fragment = openSettings();
        // A fresh fragment reads storage again, so values set through the first one show here.
        assertEquals("2 hours", String.valueOf(find(fragment, R.string.pref_max_snapshot_interval_key).getSummary()));
        assertEquals("15", valueShown(fragment, find(fragment, R.string.pref_data_plan_start_day_key)));

        // turned, the screen keeps one list
        SettingsActivity turned = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        Phone.idle(100);
        // A single child shows that the fragment is not added a second time on recreation.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.settingsContainer)).getChildCount());
    }

    static String valueShown(PreferenceFragment fragment, Preference preference) {
        // valueHolder is the row's own view for the value, beside the title.
        return ((TextView) row(fragment, preference.getTitle()).findViewById(R.id.valueHolder)).getText().toString();
    }

    static OptOutActivity optOut() throws Exception {
        // Builds the settings screen twice, taking the screen's last preference, the opt-out one,
        // from the second build.
        OptOutPreference preference = (OptOutPreference) openSettings().getPreferenceScreen()
                .getPreference(openSettings().getPreferenceScreen().getPreferenceCount() - 1);
        // The positive button stands for the confirm in the preference's dialog, which starts
        // OptOutActivity.
        preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(OptOutActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records a started activity, so the captured intent is started by hand.
        OptOutActivity activity = (OptOutActivity) Phone.start(intent);
        // Waits, up to the limit given, until the finish button shows or allowEscape becomes true.
        Phone.waitFor(() -> activity.findViewById(R.id.finishOptOut).getVisibility() == View.VISIBLE || activity.allowEscape, 20000);
        return activity;
    }

    static Object feedback(OptOutActivity activity, int phase) {
        ViewGroup phases = (ViewGroup) activity.findViewById(R.id.phases);
        // Reads the phase wheel's field named feedback by reflection, which gives each phase's
        // outcome.
        return ReflectionHelpers.getField(phases.getChildAt(phase).findViewById(R.id.phaseProgress), "feedback");
    }

    @Test
    public void optingOutDeletesEverythingHereAndThereAndEndsTheApp() throws Exception {
        // The remote stubs run, so both the sync and the opt-out calls are answered.
        stubs = Stubs.startAll();
        // One local call row is created and synced, so the remote side has a row to delete.
        new DatabaseClient(Phone.app()).newCall();
        new DataSyncManager(Phone.app()).sync();
        assertEquals(1, stubs.sync.rows(Phone.IMEI, "call").size());
        // Both alarms are scheduled so that their removal can be seen.
        OrchestratorService.setUpAlarm(Phone.app());
        DataUsageCollectorService.setUpAlarm(Phone.app());

        OptOutActivity activity = optOut();
        ViewGroup phases = (ViewGroup) activity.findViewById(R.id.phases);
        // All four phases end OK while the remote side is reachable.
        assertEquals(4, phases.getChildCount());
        for (int i = 0; i < 4; i++) assertEquals(FeedbackProgressWheel.FeedbackType.OK, feedback(activity, i));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finishOptOut).getVisibility());
        assertEquals(Phone.app().getString(R.string.optOut_goodbye), ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // The local call table is empty, the remote rows for this IMEI are gone, no alarm remains
        // and the terms are reset.
        assertNull(new DatabaseClient(Phone.app()).queryOne("call", null, null));
        assertEquals(0, stubs.sync.rows(Phone.IMEI, "call").size());
        assertTrue(shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(LegalUtils.getTermsAccepted(Phone.app()));

        activity.findViewById(R.id.finishOptOut).performClick();
        assertTrue(activity.isFinishing());
        // After opting out, a launch lands on the disclaimer and forwards nowhere, so the terms
        // must be accepted again.
        Activity launcher = Phone.launch();
        assertTrue(launcher instanceof DisclaimerActivity);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void whenTheServiceCannotBeReachedTheRemotePhaseFailsAndBackLeaves() throws Exception {
        // No stubs are started here, so nothing answers the remote call.
        OptOutActivity activity = optOut();
        ViewGroup phases = (ViewGroup) activity.findViewById(R.id.phases);
        // No phase is shown after the failed second one.
        assertEquals(2, phases.getChildCount());
        assertEquals(FeedbackProgressWheel.FeedbackType.NOK, feedback(activity, 1));
        TextView error = (TextView) phases.getChildAt(1).findViewById(R.id.phaseError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(Phone.app().getString(R.string.optOut_error_remoteOptOut), error.getText().toString());
        // A failed remote phase does not reset the acceptance.
        assertTrue(LegalUtils.getTermsAccepted(Phone.app()));

        // After the failure, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
