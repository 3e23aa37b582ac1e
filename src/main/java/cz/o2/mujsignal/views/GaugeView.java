package cz.o2.mujsignal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import cz.o2.mujsignal.R;

import java.util.HashMap;

/**
 * View that displays a gauge indicating data value based on specified ranges.
 */
public class GaugeView extends View {

	/** Paint used for drawing Gauge arc */
	protected Paint mGaugePaint = new Paint();
	/** Paint used for drawing low range arc */
	protected Paint mRange1Paint = new Paint();
	/** Paint used for drawing medium range arc */
	protected Paint mRange2Paint = new Paint();
	/** Paint used for drawing high range arc */
	protected Paint mRange3Paint = new Paint();
	/** Paint used for drawing stop text */
	protected Paint mStopTextPaint = new Paint();
	
	/** Color of Gauge arc */
	protected int mGaugeColor = Color.WHITE;
	/** Color of low range arc */
	protected int mRange1Color = 0xff0087cd;
	/** Color of middle range arc */
	protected int mRange2Color = 0xfff2e2a0;
	/** Color of high range arc */
	protected int mRange3Color = 0xff90d4bc;
	/** Color of stop text */
	protected int mStopTextColor = 0xff90d4bc;
	
	/** Maximum value of the gauge */
	protected float mMaxValue = 50;
	/** Minimum value of the gauge */
	protected float mMinValue = 0;
	/** Current value of the gauge */
	protected float mValue = 0;
	/** Maximum value of the low range */
	protected float mRange1Max = 5f;
	/** Maximum value of the middle range */
	protected float mRange2Max = 20f;

    /**
     * Stop values with their labels.
     */
    protected HashMap<Float, String> mStops = new HashMap<Float, String>();

	/** Width of gauge arc */
	protected float mGaugeWidth = 15;
	/** Width of range arcs */
	protected float mScaleWidth = 4;
	/** Size of stop text */
	protected float mTextSize = 15;
	
	/** Radius of gauge arc */
	protected float mGaugeRadius = 150;
	/** Radius of range arcs */
	protected float mScaleRadius = 150;
	
	/** Rect defining arena for gauge */
	protected RectF mGaugeBounds = new RectF();
	/** Rect defining arena for range arcs */
	protected RectF mScaleBounds = new RectF();
	
	/** Start angle from which the scale begins */
	protected float mStartAngle = 160;
	/** How long the scale sweeps from this starting angle */
	protected float mSweepAngle = 220;
	
	/** Transformation class used for transforming value according to the requested scale */
	protected InputValueTransformation mValueTransformation = new InputValueTransformation() {
		@Override
		public double transform(float input, float min, float max) {
			// Linear transformation by default
			return (double) (input - min) / (max - min);
		}
	};
	
	/** Angle representing current gauge value. This value is already transformed according to requested scale */
	protected float mGaugeAngle = 0;
	/** Range from 0 to mRange1Max */
	protected float mRange1Angle = 0;
	/** Range from mRange1Max to mRange2Max */
	protected float mRange2Angle = 0;
	/** Range from mRange2Max to the end of the scale */
	protected float mRange3Angle = mSweepAngle;

	public GaugeView(Context context) {
		this(context, null);
	}

	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Gauge);
		setAttributes(attributes);
	}

	protected void setAttributes(TypedArray attributes) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		
		mGaugeColor = attributes.getColor(R.styleable.Gauge_colorGauge, mGaugeColor);
		mRange1Color = attributes.getColor(R.styleable.Gauge_colorRange1, mRange1Color);
		mRange2Color = attributes.getColor(R.styleable.Gauge_colorRange2, mRange2Color);
		mRange3Color = attributes.getColor(R.styleable.Gauge_colorRange3, mRange3Color);
		mStopTextColor = attributes.getColor(R.styleable.Gauge_colorStopText, mStopTextColor);
		
		// Widths and text size are read as plain floats in dp and converted to pixels here.
		mGaugeWidth = attributes.getFloat(R.styleable.Gauge_gaugeWidth, mGaugeWidth);
		mGaugeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mGaugeWidth, metrics);
		
		mScaleWidth = attributes.getFloat(R.styleable.Gauge_gaugeScaleWidth, mScaleWidth);
		mScaleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleWidth, metrics);

		mTextSize = attributes.getFloat(R.styleable.Gauge_valueTextSize, mTextSize);
		mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTextSize, metrics);
		
		mMinValue = attributes.getFloat(R.styleable.Gauge_scaleFrom, mMinValue);
		mMaxValue = attributes.getFloat(R.styleable.Gauge_scaleTo, mMaxValue);
		
		mRange1Max = attributes.getFloat(R.styleable.Gauge_threshold1, mRange1Max);
				
		mRange2Max = attributes.getFloat(R.styleable.Gauge_threshold2, mRange2Max);
		
		// Range angles are stored as successive spans; the third takes whatever of the sweep is
		// left.
		mRange1Angle = getAngleForValue(mRange1Max);
		mRange2Angle = getAngleForValue(mRange2Max) - mRange1Angle;
		mRange3Angle = mSweepAngle - mRange2Angle - mRange1Angle;
		
		mGaugePaint.setColor(mGaugeColor);
		mGaugePaint.setAntiAlias(true);
		mGaugePaint.setStyle(Paint.Style.STROKE);
		mGaugePaint.setStrokeWidth(mGaugeWidth);

		mRange1Paint.setColor(mRange1Color);
		mRange1Paint.setAntiAlias(true);
		mRange1Paint.setStyle(Paint.Style.STROKE);
		mRange1Paint.setStrokeWidth(mScaleWidth);
		
		mRange2Paint.setColor(mRange2Color);
		mRange2Paint.setAntiAlias(true);
		mRange2Paint.setStyle(Paint.Style.STROKE);
		mRange2Paint.setStrokeWidth(mScaleWidth);
		
		mRange3Paint.setColor(mRange3Color);
		mRange3Paint.setAntiAlias(true);
		mRange3Paint.setStyle(Paint.Style.STROKE);
		mRange3Paint.setStrokeWidth(mScaleWidth);
		
		mStopTextPaint.setColor(mStopTextColor);
		mStopTextPaint.setAntiAlias(true);
		mStopTextPaint.setStyle(Paint.Style.FILL);
		
		attributes.recycle();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The shorter view dimension is used, so in a non-square view the arc stays inside it.
		mGaugeRadius = Math.min(w, h) - mGaugeWidth;
		
		mScaleRadius = Math.min(w, h) - mScaleWidth * 2 - mGaugeWidth;
		
		float left = (float) (0 + mGaugeWidth / 2 );
		float right = (float) (mGaugeRadius + mGaugeWidth / 2);
		float top = (float) (0 + mGaugeWidth / 2);
		float bottom = (float) (mGaugeRadius + mGaugeWidth / 2);
		
		mGaugeBounds.set(left, top, right, bottom);
		
		// The scale arc is inset by half of both stroke widths so it sits just inside the gauge
		// stroke.
		left = (float) (left + mGaugeWidth / 2 + mScaleWidth / 2);
		right = (float) (right - mGaugeWidth / 2 - mScaleWidth / 2);
		top = (float) (top + mGaugeWidth / 2 + mScaleWidth / 2);
		bottom = (float) (bottom - mGaugeWidth / 2 - mScaleWidth / 2);
		
		mScaleBounds.set(left, top, right, bottom);
		
		// Angles are recomputed here because a transformation set after inflation changes them.
		mGaugeAngle = getAngleForValue(mValue);
		mRange1Angle = getAngleForValue(mRange1Max);
		mRange2Angle = getAngleForValue(mRange2Max) - mRange1Angle;
		mRange3Angle = mSweepAngle - mRange2Angle - mRange1Angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawArc(mGaugeBounds, mStartAngle, mGaugeAngle, false, mGaugePaint);		
	
		// Only the full scale sweep in the low-range paint is drawn; range spans and stops are
		// computed but not drawn here.
		canvas.drawArc(mScaleBounds, mStartAngle, mSweepAngle, false, mRange1Paint);
	}
	
	/**
	 * Sets transformation for input value
	 * @param transformation
	 */
	public void setValueTransformation(InputValueTransformation transformation) {
		// A null transformation is ignored and the current one kept.
		if (transformation != null) {
			this.mValueTransformation = transformation;
		}
	}

    /**
     * Set stops array.
     * @param stops
     */
    public void setStops(HashMap<Float, String> stops) {
        this.mStops = stops;
        invalidate();
    }
	
	/**
	 * Update gauge according to current sensor value
	 * @param value
	 */
	public void setValue(float value) {
		mValue = value;
		mGaugeAngle = getAngleForValue(mValue);
		invalidate();
	}
	
	/**
	 * Get angle for current value according to defined scale and transformation
	 * @param value to get angle for
	 * 
	 * @return transformed angle according to specified transformation
	 */
	protected float getAngleForValue(float value) {
		// A value at max maps to the full sweep; e.g. 25 of 0..50 gives 110.
		return mSweepAngle * (float) mValueTransformation.transform(value, mMinValue, mMaxValue);
	}
	
	/**
	 * Class used for transforming value to correct angle
	 */
	public interface InputValueTransformation {
		/**
		 * Transform input value from input range to output range
		 * @param inputValue
		 * @param inputMin minimal value on input scale
		 * @param inputMax maximal value on input scale
		 * @return input value in output range
		 */
		public double transform(float inputValue, float inputMin, float inputMax);
	}
}
