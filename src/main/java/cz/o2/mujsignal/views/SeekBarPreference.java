/*
 * Treats a seek bar's position as an index into the entry values: the bar's maximum is the last
 * index, and moving the thumb stores that index's value once the change listener accepts it.
 * onSetInitialValue loads the value from storage or from the XML default. onBindView places the
 * thumb at the stored value's index, or at 0 when the value matches no entry.
 */
package cz.o2.mujsignal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference that picks one of its entries (android:entries, android:entryValues) with a seek
 * bar and stores the picked entry's value as a String.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	protected CharSequence[] mEntries;
	protected CharSequence[] mEntryValues;
	protected String mValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The index given to getTextArray is the position in this attribute array, so 0 reads
		// entries and 1 reads entryValues.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries, android.R.attr.entryValues });
		mEntries = a.getTextArray(0);
		mEntryValues = a.getTextArray(1);
		a.recycle();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// onBindView depends on this order, because it reads the seek bar as child 1 of the
		// returned layout.
		layout.addView(super.onCreateView(parent));
		layout.addView(new SeekBar(getContext()));
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) ((ViewGroup) view).getChildAt(1);
		// setProgress also calls onProgressChanged, which ignores fromUser. With the listener
		// detached, placing the thumb at 0 for an unmatched value does not store entry 0.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(mEntryValues.length - 1);
		seekBar.setProgress(Math.max(findIndexOfValue(mValue), 0));
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// mValue, still null at this point unless set before, is the fallback when nothing is
			// stored.
			mValue = getPersistedString(mValue);
		} else {
			mValue = (String) defaultValue;
			persistString(mValue);
		}
	}

	public int findIndexOfValue(String value) {
		if (value != null && mEntryValues != null) {
			for (int i = 0; i < mEntryValues.length; i++) {
				if (mEntryValues[i].toString().equals(value)) return i;
			}
		}
		return -1;
	}

	/**
	 * @return the entry at the index, or null for an index outside the entries (-1 included)
	 */
	public CharSequence getLabelForIndex(int index) {
		return index >= 0 && index < mEntries.length ? mEntries[index] : null;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		String value = mEntryValues[progress].toString();
		// Moving to the entry already stored does nothing, and a change listener that returns
		// false leaves both the value and storage unchanged.
		if (!value.equals(mValue) && callChangeListener(value)) {
			mValue = value;
			persistString(value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
