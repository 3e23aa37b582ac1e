package cz.o2.mujsignal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.o2.mujsignal.R;

/**
 * View which displays a row of dots which can be activated based on current progress.
 * If progress is bigger than 1f, only its fractional part is used as the current progress.
 */
public class DotProgressIndicator extends View {
	
	public static enum Anchor {
		LEFT,
		RIGHT,
		CENTER,
		SIDES
	}
	
	/** Color of passive/background dots for indicator */
	protected int mDotBaseColor = 0xffb9baca;
	/** Color of active dots for indicator */
	protected int mDotIndicatorColor = 0xff05083f;

	/** Paint of non-active dot */
	protected Paint mDotPaintBase = new Paint();
	/** Paint of active dot */
	protected Paint mDotPaintIndicator = new Paint();

	/** Number of displayed dots */
	protected int mDotCount = 13;
	/** Radius of a dot */
	protected float mDotRadius;
	/** Distance between dot centers on x axis*/
	protected float mDotCenterDistance;
	/** Maximal width of whole view */
	protected float mMaxWidth = Integer.MAX_VALUE;
	
	/** Count of active dots */
	protected int mActiveDotCount = -1;
	/** From which side should the active dots start */
	protected Anchor mAnchor = Anchor.LEFT;

	/** Inner drawing width without padding */
	protected float mInnerWidth;
	/** Inner drawing height without padding */
	protected float mInnerHeight;
	
	public DotProgressIndicator(Context context) {
		super(context);
	}

	public DotProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DotProgressIndicator);
		setAttributes(attributes);
	}
	
	/**
	 * Set all possible attributes in xml
	 * @param attributes
	 */
	protected void setAttributes(TypedArray attributes) {
		mDotCount = attributes.getInt(R.styleable.DotProgressIndicator_dotsCount, mDotCount);
		mDotBaseColor = attributes.getColor(R.styleable.DotProgressIndicator_dotBaseColor, mDotBaseColor);
		mDotIndicatorColor = attributes.getColor(R.styleable.DotProgressIndicator_dotIndicatorColor, mDotIndicatorColor);

		// getDimension already gives pixels for the density.
		mMaxWidth = attributes.getDimension(R.styleable.DotProgressIndicator_dotsMaxWidth, mMaxWidth);
		
		mDotPaintBase.setColor(mDotBaseColor);
		mDotPaintBase.setAntiAlias(true);
		mDotPaintBase.setStyle(Paint.Style.FILL);
		
		mDotPaintIndicator.setColor(mDotIndicatorColor);
		mDotPaintIndicator.setAntiAlias(true);
		mDotPaintIndicator.setStyle(Paint.Style.FILL);
		
		attributes.recycle();
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		float xpad = (float) (getPaddingLeft() + getPaddingRight());
		float ypad = (float) (getPaddingTop() + getPaddingBottom());

		// The inner width is capped by mMaxWidth before padding is removed, so dots never spread
		// wider than the configured maximum even in a wide view.
		mInnerWidth = Math.min(mMaxWidth, w) - xpad;
		mInnerHeight = h - ypad;
		
		// The radius is limited by both height and an equal share of width; e.g. 130px inner width
		// and 13 dots give at most 5px radius.
		mDotRadius = Math.min(mInnerHeight, mInnerWidth / mDotCount) / 2f;
		// The first and last dot centres sit one radius inside the edges, so the remaining width
		// is split into mDotCount - 1 gaps; a count of 1 divides by zero.
		mDotCenterDistance = (mInnerWidth - 2 * mDotRadius) / (mDotCount - 1);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		for (int i = 0; i < mDotCount; i++) {
			if (Anchor.LEFT.equals(mAnchor)) {
				if (i < mActiveDotCount) {
					canvas.drawCircle(
							getPaddingLeft() + mDotRadius + i * mDotCenterDistance, 
							mInnerHeight / 2f,
							mDotRadius, 
							mDotPaintIndicator);
				} else {
					canvas.drawCircle(
							getPaddingLeft() + mDotRadius + i * mDotCenterDistance, 
							mInnerHeight / 2f,
							mDotRadius, 
							mDotPaintBase);
				}
			} else if (Anchor.RIGHT.equals(mAnchor)) {
				// Active dots fill from the right, so the first mDotCount - mActiveDotCount dots
				// stay passive.
				if (i < mDotCount - mActiveDotCount) {
					canvas.drawCircle(
							getPaddingLeft() + mDotRadius + i * mDotCenterDistance, 
							mInnerHeight / 2f,
							mDotRadius, 
							mDotPaintBase);
				} else {
					canvas.drawCircle(
							getPaddingLeft() + mDotRadius + i * mDotCenterDistance, 
							mInnerHeight / 2f,
							mDotRadius, 
							mDotPaintIndicator);
				}
			} else if (Anchor.CENTER.equals(mAnchor)) {
				// Integer division runs before Math.round, so an odd remainder is floored; e.g. 13
				// dots with 4 active leaves 4 passive per side and 5 active in the middle.
				int dotsSide = Math.round((mDotCount - mActiveDotCount) / 2);
				if (i < dotsSide || i >= mDotCount - dotsSide) {
					canvas.drawCircle(
							getPaddingLeft() + mDotRadius + i * mDotCenterDistance, 
							mInnerHeight / 2f,
							mDotRadius, 
							mDotPaintBase);
				} else {
					canvas.drawCircle(
							getPaddingLeft() + mDotRadius + i * mDotCenterDistance, 
							mInnerHeight / 2f,
							mDotRadius, 
							mDotPaintIndicator);
				}
			} else if (Anchor.SIDES.equals(mAnchor)) {
				// Each side gets half the active count, floored; e.g. 5 active lights 2 dots on
				// each side, so an odd count shows one fewer.
				int dotsSide = Math.round(mActiveDotCount / 2);
				if (i < dotsSide || i >= mDotCount - dotsSide) {
					canvas.drawCircle(
							getPaddingLeft() + mDotRadius + i * mDotCenterDistance, 
							mInnerHeight / 2f,
							mDotRadius, 
							mDotPaintIndicator);
				} else {
					canvas.drawCircle(
							getPaddingLeft() + mDotRadius + i * mDotCenterDistance, 
							mInnerHeight / 2f,
							mDotRadius, 
							mDotPaintBase);
				}
			}
		}
	}
	
	/**
	 * Updates indicator based on current progress
	 * @param progress
	 */
	public void setProgress(float progress) {
		if (progress > 1f) {
			// Only the fractional part is kept above 1, so exactly 2.0 becomes 0 and shows no
			// active dots, while 1.0 itself shows all.
			progress = progress % 1;
		}
		
		// Before the first call mActiveDotCount is -1, which leaves every dot passive under LEFT
		// and every dot active under RIGHT.
		mActiveDotCount = Math.round(mDotCount * progress);
		invalidate();
	}
	
	/**
	 * Where active dots should be anchored
	 * @param anchor
	 */
	public void setAnchor(final Anchor anchor) {
		// Redraw only when the anchor actually changes.
		if (mAnchor != anchor) {
			mAnchor = anchor;
			invalidate();
		}
	}
}
