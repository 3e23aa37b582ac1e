package cz.o2.mujsignal.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose entry values are numbers, stored as a float for the readers that take
 * the value with getFloat.
 */
public class FloatListPreference extends ListPreference {

	public FloatListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// A null value is not stored and reports failure. A value that is not a number throws
		// NumberFormatException.
		return value != null && persistFloat(Float.valueOf(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The stored float comes back as text, so "2" reads back as "2.0".
		return shouldPersist() && getSharedPreferences().contains(getKey())
				? String.valueOf(getPersistedFloat(0f)) : defaultReturnValue;
	}
}
