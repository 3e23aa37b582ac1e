package cz.o2.mujsignal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;

import cz.o2.mujsignal.R;

/**
 * Custom progress wheel that displays an animating progress feedback, if user succeeds or fails.
 */
public class FeedbackProgressWheel extends ProgressWheel {

    public static enum FeedbackType {
        OK,
        NOK
    }
    /** Speed of mark grow animation */
    private float growSpeed = 200;
    /** Current feedback type (OK / NOK) */
    protected FeedbackType feedback;
    /**
     * Color for OK feedback
     */
    protected int okColor = 0xff3ca801;
    /**
     * Color for NOK feedback
     */
    protected int nokColor = 0xffa8012c;

    /**
     * Bitmap for ok feedback
     */
    protected BitmapDrawable okIcon;
    /**
     * Bitmap for nok feedback
     */
    protected BitmapDrawable nokIcon;
    /**
     * Left bound of ok icon
     */
    protected float okLeft = 0f;
    /**
     * Top bound of ok icon
     */
    protected float okTop = 0f;
    /**
     * Left bound of nok icon
     */
    protected float nokLeft = 0f;
    /**
     * Top bound of nok icon
     */
    protected float nokTop = 0f;
    /**
     * Ok circle paint
     */
    protected Paint okPaint = new Paint();
    /**
     * Nok circle paint
     */
    protected Paint nokPaint = new Paint();
    /**
     * Circle x coordinate
     */
    protected float cx = 0f;
    /**
     * Circle y coordinate
     */
    protected float cy = 0f;
    /**
     * Circle radius
     */
    protected float r = 1f;
    /**
     * Current circle radius
     */
    protected float currentRadius = 0f;

    public FeedbackProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(context.obtainStyledAttributes(attrs, R.styleable.FeedbackProgressWheel));
        okPaint.setColor(okColor);
        nokPaint.setColor(nokColor);
    }

    protected void setAttributes(TypedArray attributes) {
        okColor = attributes.getColor(R.styleable.FeedbackProgressWheel_feedbackColorOk,
                okColor);
        nokColor = attributes.getColor(R.styleable.FeedbackProgressWheel_feedbackColorWrong,
                nokColor);
        okPaint.setColor(okColor);
        nokPaint.setColor(nokColor);
        okIcon = (BitmapDrawable) attributes.getDrawable(R.styleable.FeedbackProgressWheel_feedbackIconOk);
        nokIcon = (BitmapDrawable) attributes.getDrawable(R.styleable.FeedbackProgressWheel_feedbackIconWrong);

        attributes.recycle();
    }

    public FeedbackProgressWheel(Context context) {
        super(context);
        okPaint.setColor(okColor);
        nokPaint.setColor(nokColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division happens first, so the centre is the floored half of the full view size,
        // padding ignored.
        cx = Math.round(w / 2);
        cy = Math.round(h / 2);
        int innerWidth = w - getPaddingLeft() - getPaddingRight();
        int innerHeight = h - getPaddingTop() - getPaddingBottom();
        // The radius uses the padded inner size, while the centre uses the whole view, so
        // asymmetric padding puts the circle off-centre.
        r = Math.round(Math.min(innerHeight / 2, innerWidth / 2));
        // Icons are centred on the whole view and clamped at 0 so an icon larger than the view
        // starts at the edge; an icon that is not set is not placed or drawn.
        if (okIcon != null) {
            okLeft = Math.max(0, (w - okIcon.getIntrinsicWidth()) / 2);
            okTop = Math.max(0, (h - okIcon.getIntrinsicHeight()) / 2);
        }
        if (nokIcon != null) {
            nokLeft = Math.max(0, (w - nokIcon.getIntrinsicWidth()) / 2);
            nokTop = Math.max(0, (h - nokIcon.getIntrinsicHeight()) / 2);
        }
    }

    /**
     * Set feedback type which should be displayed.
     * @param type
     */
    public void setFeedback(FeedbackType type) {
        this.feedback = type;
        // Feedback is shown once progress is driven to full.
        setProgress(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rim is always drawn first so the bar and feedback circle paint over it.
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
        boolean mustInvalidate = false;

        if (shouldAnimate) {
            if (isSpinning) {
                mustInvalidate = true;

                long deltaTime = (SystemClock.uptimeMillis() - lastTimeAnimated);
                float deltaNormalized = deltaTime * spinSpeed / 1000.0f;

                updateBarLength(deltaTime);

                mProgress += deltaNormalized;
                // Progress wraps after a full turn so it stays within 0 to 360 while spinning.
                if (mProgress > 360) {
                    mProgress -= 360;

                    // A full turn has been completed, the callback gets -1
                    runCallback(-1.0f);
                }

                float from = mProgress - 90;
                float length = 16 + barExtraLength;

                if (isInEditMode()) {
                    from = 0;
                    length = 135;
                }

                canvas.drawArc(circleBounds, from, length, false, barPaint);
            } else {
                float oldProgress = mProgress;

                if (mProgress != mTargetProgress) {
                    mustInvalidate = true;
                    // We smoothly increase the progress bar
                    float deltaTime =
                            (float) (SystemClock.uptimeMillis() - lastTimeAnimated) / 1000;
                    float deltaNormalized = deltaTime * spinSpeed;

                    // Growth is clamped at the target so the bar never overshoots.
                    mProgress = Math.min(mProgress + deltaNormalized, mTargetProgress);
                }

                if (oldProgress != mProgress) {
                    runCallback();
                }

                float offset = 0.0f;
                float progress = mProgress;
                if (!linearProgress) {
                    float factor = 2.0f;
                    // With factor 2 the start offset eases with exponent 4 and the sweep with
                    // exponent 2, so both reach 360 together at full progress.
                    offset = (float)
                            (1.0f - Math.pow(1.0f - mProgress / 360.0f, 2.0f * factor)) * 360.0f;
                    progress =
                            (float) (1.0f - Math.pow(1.0f - mProgress / 360.0f, factor)) * 360.0f;
                }
                if (isInEditMode()) {
                    progress = 360;
                }

                canvas.drawArc(circleBounds, offset - 90, progress, false, barPaint);
            }

            if (this.feedback != null) {
                // First make circle bigger and then show ok / nok icon
                if (this.currentRadius < this.r) {
                    float deltaTime =
                            (float) (SystemClock.uptimeMillis() - lastTimeAnimated) / 1000;
                    float deltaNormalized = deltaTime * this.growSpeed;

                    this.currentRadius = Math.min(this.currentRadius + deltaNormalized, this.r);
                    if (feedback.equals(FeedbackType.OK)) {
                        canvas.drawCircle(this.cx, this.cy, this.currentRadius, okPaint);
                    } else {
                        canvas.drawCircle(this.cx, this.cy, this.currentRadius, nokPaint);
                    }
                    mustInvalidate = true;
                } else {
                    if (feedback.equals(FeedbackType.OK)) {
                        canvas.drawCircle(this.cx, this.cy, this.r, okPaint);
                        if (okIcon != null) canvas.drawBitmap(okIcon.getBitmap(), this.okLeft, this.okTop, null);
                    } else {
                        canvas.drawCircle(this.cx, this.cy, this.r, nokPaint);
                        if (nokIcon != null) canvas.drawBitmap(nokIcon.getBitmap(), this.nokLeft, this.nokTop, null);
                    }
                }
            }

            if (mustInvalidate) {
                // The timestamp is reset only while animating, so the next frame's delta measures
                // time since this frame.
                lastTimeAnimated = SystemClock.uptimeMillis();
                invalidate();
            }
        }
    }
}
