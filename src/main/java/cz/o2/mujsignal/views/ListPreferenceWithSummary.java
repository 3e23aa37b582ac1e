package cz.o2.mujsignal.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cz.o2.mujsignal.R;

public class ListPreferenceWithSummary extends ListPreference {
	
	protected TextView mValueHolder;

	public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayoutResource(R.layout.list_preference_with_summary);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The holder exists only after binding: labels set earlier are dropped, and the bound row
		// shows the entry of the stored value.
		mValueHolder = (TextView) view.findViewById(R.id.valueHolder);
		if (getEntry() != null) mValueHolder.setText(getEntry());
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		String value;
		
		if (restoreValue) {
			// Without a persisted value the empty string is shown.
			value = getPersistedString("");
		} else {
			value = (String) defaultValue;
		}
		setValueLabel(value);
	}
	
	/**
	 * Set label that displays current value
	 * @param value
	 */
	public void setValueLabel(String value) {
		// Calls before the view is bound or with a null value leave the label unchanged.
		if (mValueHolder != null && value != null) {
			mValueHolder.setText(value);
		}
	}

}
