package cz.o2.mujsignal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.o2.mujsignal.R;

/**
 * TextView with additional color indicator, which has two colors and can switch between them.
 */
public class IndicatorTextView extends TextView {

	/** Whether the color is active or not */
	protected boolean mActive = false;
	
	/** Basic text color */
	protected int mBasicColor = Color.TRANSPARENT;
	/** Active text color */
	protected int mActiveColor = Color.TRANSPARENT;
	
	public IndicatorTextView(Context context) {
		this(context, null);
	}

	public IndicatorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IndicatorTextView);
		setAttributes(attributes);
	}

	public IndicatorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IndicatorTextView);
		setAttributes(attributes);
	}

	public IndicatorTextView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IndicatorTextView);
		setAttributes(attributes);
	}
	
	/**
	 * Set attributes from XML
	 * @param attributes
	 */
	protected void setAttributes(TypedArray attributes) {
		this.mActive = attributes.getBoolean(R.styleable.IndicatorTextView_indicatorActive, mActive);
		// The basic color is captured after the superclass applied XML text color, so it reflects
		// the inflated style.
		this.mActiveColor = attributes.getInt(R.styleable.IndicatorTextView_indicatorActiveColor, mActiveColor);
		this.mBasicColor = getCurrentTextColor();
		
		attributes.recycle();
		
		// Applying the state here sets the text color right after inflation.
		setActive(mActive);
	}
	
	/**
	 * Set whether the indicator is active.
	 * @param active
	 */
	public void setActive(boolean active) {
		this.mActive = active;
		if (active) {
			setTextColor(mActiveColor);
		} else {
			setTextColor(mBasicColor);
		}
	}
}
