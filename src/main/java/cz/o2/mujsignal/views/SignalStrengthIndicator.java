package cz.o2.mujsignal.views;

import android.content.Context;
import android.util.AttributeSet;

public class SignalStrengthIndicator extends DotProgressIndicator {

	/**
	 * Maximum signal strength value.
	 */
	protected static int MAX_SIGNAL_STRENGTH = 100;
	/**
	 * Saved signal strength value.
	 */
	protected int mSignalStrength = 0;
	
	public SignalStrengthIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignalStrengthIndicator(Context context) {
		super(context);
	}
	
	/**
	 * Set current signal strength to show.
	 * 
	 * 
	 * @param normalizedSignalStrength value in range 0 - 100
	 */
	public void setSignalStrength(int normalizedSignalStrength) {
		// Repeated equal values skip the redraw; the initial 0 means a first call with 0 does
		// nothing.
		if (mSignalStrength != normalizedSignalStrength) {
			this.mSignalStrength = normalizedSignalStrength;

			setProgress(getStrengthDotCount(normalizedSignalStrength));
		}
	}

	/**
	 * Calculate strength dot count according to current signal strength.
	 * 
	 * @param normalizedSignalStrength signal strength value in range 0 - 100
	 * 
	 * @return fraction of dots that should be shown
	 */
	protected float getStrengthDotCount(int normalizedSignalStrength) {
		// Input is clamped to 0..100 and scaled to 0..1; e.g. 46 gives 0.46, which rounds to 6 of
		// 13 dots.
		return (float) (Math.max(0, Math.min(normalizedSignalStrength, MAX_SIGNAL_STRENGTH))) / MAX_SIGNAL_STRENGTH;
	}
	
}
