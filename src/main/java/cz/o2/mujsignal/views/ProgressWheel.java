package cz.o2.mujsignal.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Circular progress wheel. It spins from the start until {@link #setProgress(float)} drives it to
 * a target; angles and progress are in degrees. Subclasses draw it from the fields below.
 */
public class ProgressWheel extends View {

    /** Duration in milliseconds of one growth or shrink of the spinning bar */
    protected static final long BAR_CYCLE_TIME = 460;
    /** Longest extra arc of the spinning bar, in degrees */
    protected static final float BAR_MAX_EXTRA_LENGTH = 254;

    protected RectF circleBounds = new RectF();
    protected Paint rimPaint = new Paint();
    protected Paint barPaint = new Paint();
    protected int rimColor = 0xffcfd8dc;
    protected int barColor = 0xff1e88e5;
    /** Stroke width of rim and bar in pixels */
    protected float barWidth;

    protected boolean shouldAnimate = true;
    protected boolean isSpinning = true;
    protected boolean linearProgress = false;
    protected long lastTimeAnimated = SystemClock.uptimeMillis();
    /** Degrees per second */
    protected float spinSpeed = 230f;
    /**
     * The current bar angle and the angle setProgress asks for, both 0 to 360 degrees.
     */
    protected float mProgress = 0f;
    protected float mTargetProgress = 0f;
    protected float barExtraLength = 0f;
    protected long barCycleElapsed = 0;
    protected boolean barGrowing = true;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    }

    public ProgressWheel(Context context) {
        this(context, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The circle is the largest square inside the padding, shrunk by the stroke width so half
        // the stroke stays visible on each side. For example, a 100x80 inner area with a 6 px
        // stroke gives a 74 px circle with left edge at padding + 13.
        int innerWidth = w - getPaddingLeft() - getPaddingRight();
        int innerHeight = h - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(innerWidth, innerHeight) - barWidth;
        float left = getPaddingLeft() + (innerWidth - diameter) / 2;
        float top = getPaddingTop() + (innerHeight - diameter) / 2;
        circleBounds.set(left, top, left + diameter, top + diameter);

        // Paints are configured here, after the size is known, so barWidth and colours set before
        // this point are applied.
        for (Paint paint : new Paint[] { rimPaint, barPaint }) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(barWidth);
        }
        rimPaint.setColor(rimColor);
        barPaint.setColor(barColor);
    }

    /**
     * Stops spinning and drives the bar to the given share of the circle.
     *
     * @param progress 0 to 1
     */
    public void setProgress(float progress) {
        // Only the first call restarts the drawn progress from 0. Later calls move the target from
        // wherever the bar is.
        if (isSpinning) {
            isSpinning = false;
            mProgress = 0f;
        }
        // Only the top is capped: 1.5 gives 360 degrees.
        mTargetProgress = Math.min(progress, 1f) * 360f;
        lastTimeAnimated = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * While spinning, the bar grows for one cycle and shrinks from its tail for the next.
     */
    protected void updateBarLength(long deltaMs) {
        // Time past one cycle carries into the next, so a late frame loses nothing. For example,
        // 400 + 100 ms flips direction and leaves 40 ms. A delta of two or more cycles still flips
        // only once.
        barCycleElapsed += deltaMs;
        if (barCycleElapsed >= BAR_CYCLE_TIME) {
            barCycleElapsed %= BAR_CYCLE_TIME;
            barGrowing = !barGrowing;
        }
        // Cosine easing from 0 to 1 over a cycle: slow at both ends, and 0.5 at 230 ms.
        float eased = (float) (1 - Math.cos(Math.PI * barCycleElapsed / BAR_CYCLE_TIME)) / 2;
        if (barGrowing) {
            barExtraLength = eased * BAR_MAX_EXTRA_LENGTH;
        } else {
            // While shrinking, the head stays put and the tail advances by the length lost. For
            // example, 254 to 200 degrees moves mProgress on by 54.
            float length = (1 - eased) * BAR_MAX_EXTRA_LENGTH;
            mProgress += barExtraLength - length;
            barExtraLength = length;
        }
    }

    /**
     * Called after each full turn while spinning, with -1. Subclasses may react to it.
     */
    protected void runCallback(float value) {
    }

    /**
     * Called when the progress changes. Subclasses may react to it.
     */
    protected void runCallback() {
    }
}
