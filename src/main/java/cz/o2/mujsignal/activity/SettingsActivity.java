package cz.o2.mujsignal.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;
import cz.o2.mujsignal.views.ListPreferenceWithSummary;
import cz.o2.mujsignal.views.SeekBarPreference;

/**
 * Activity hosting the application settings in a {@link PreferenceFragment}.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setToolbarView(R.id.toolbar);
		setToolbarTitle(R.string.title_activity_settings);

		// Hosts the preference screen inside the settings container; a recreated activity gets
		// its fragment back from the saved state.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.settingsContainer, new PreferenceFragment()).commit();
	}

	/**
	 * This fragment shows the application preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferenceFragment extends android.preference.PreferenceFragment implements Preference.OnPreferenceChangeListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			PreferenceManager manager = getPreferenceManager();
			// The preferences are stored in a named file instead of the default shared
			// preferences.
			manager.setSharedPreferencesName(getString(R.string.settings_pref_file));

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.preferences);
			setHasOptionsMenu(true);

			// Bind the summaries of these preferences to their values. When
			// their values change, their summaries are updated to reflect
			// the new value.
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_max_snapshot_interval_key)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_data_plan_start_day_key)));
		}

		@Override
		public void onStart() {
			super.onStart();

			// While in the O2 network, the background mobile transfer switch is shown disabled.
			if(NetworkInfoProvider.isInO2Network(getActivity().getApplicationContext())) {
				findPreference(getString(R.string.pref_background_mobile_transfer_key)).setEnabled(false);
			}
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// Shared by every bound preference. It updates the summary and returns true to accept
			// the value.
			String stringValue = value.toString();
			String key = preference.getKey();

			// Reject changes of the background mobile transfer preference while in O2 network
			if(
				getString(R.string.pref_background_mobile_transfer_key).equals(key) &&
				NetworkInfoProvider.isInO2Network(getActivity().getApplicationContext())
			) {
				return false;
			}

			if(preference instanceof ListPreferenceWithSummary) {

				ListPreferenceWithSummary listPreference = (ListPreferenceWithSummary) preference;
				// A value missing from the entries gives index -1, which leaves the label null.
				int prefIndex = listPreference.findIndexOfValue(stringValue);
				String label = prefIndex >= 0
					? listPreference.getEntries()[prefIndex].toString()
					: null;

				// String.valueOf logs "null" when there is no label.
				LogUtil.w(String.valueOf(label));

				listPreference.setValueLabel(label);

			} else if(preference instanceof ListPreference) {

				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int prefIndex = listPreference.findIndexOfValue(stringValue);

				String label = prefIndex >= 0
					? listPreference.getEntries()[prefIndex].toString()
					: null;
				listPreference.setSummary(label);

			} else if(preference instanceof SeekBarPreference) {

				SeekBarPreference seekBarPreference = (SeekBarPreference) preference;
				int index = seekBarPreference.findIndexOfValue(stringValue);
				preference.setSummary(seekBarPreference.getLabelForIndex(index));

			} else {

				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}

		/**
		 * Binds a preference's summary to its value. More specifically, when
		 * the preference's value is changed, its summary (line of text below the
		 * preference title) is updated to reflect the value. The summary is also
		 * immediately updated upon calling this method. The exact display format is
		 * dependent on the type of preference.
		 *
		 * @see #onPreferenceChange
		 */
		private void bindPreferenceSummaryToValue(Preference preference) {
			// Set the listener to watch for value changes.
			preference.setOnPreferenceChangeListener(this);

			// Trigger the listener immediately with the preference's
			// current value.
			onPreferenceChange(preference, preference.getSharedPreferences().
				getString(preference.getKey(), ""));
		}
	}
}
