/*
 * An XYPlot that lets the user drag the visible domain window horizontally. Touch events drive it:
 * ACTION_DOWN records the start, each ACTION_MOVE shifts the window by the finger movement scaled
 * to the plot width, and ACTION_UP either snaps a whole window width in the drag direction or
 * simply reports the final window. The overridden setDomainBoundaries keeps
 * currentMinX/currentMaxX in sync. The mCalledBySelf flag marks internal updates so that xRange,
 * the window width, changes only on external calls. While the snap animation runs, touches are
 * ignored.
 */
package cz.o2.mujsignal.utils.chart;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;

/**
 * XYPlot supporting horizontal pan.
 */
public class XYPlotPanX extends XYPlot implements View.OnTouchListener {

    /**
     * Each callback receives the domain window's min and max X values.
     */
    public interface PlotPanListener {
        public void onPan(Number minXVal, Number maxXVal);
        public void onPanFinished(Number minXVal, Number maxXVal);
        public void onPanCancelled();
    }

    protected PlotPanListener listener;

    /**
     * Pan clamping limits. By default the range is 0 to Double.MAX_VALUE.
     */
    protected double minXLimit = 0;
    protected double maxXLimit = Double.MAX_VALUE;
    /**
     * Mirrors the last domain boundaries set. It holds MAX_VALUE until setDomainBoundaries is
     * first called.
     */
    protected double currentMinX = Double.MAX_VALUE;
    protected double currentMaxX = Double.MAX_VALUE;
    protected double minXWhenPanStarted = Double.MAX_VALUE;
    /**
     * The window width kept constant while panning. It stays 0 until bounds are set externally,
     * and with width 0 every pan offset is 0.
     */
    protected double xRange = 0;
    protected PointF lastTouchPosition;
    /**
     * Must be set to true right before each internal setDomainBoundaries call. setBounds reads it
     * and then resets it.
     */
    protected boolean mCalledBySelf = false;
    protected ValueAnimator panAnimator;
    protected boolean snapToInterval = true;
    protected boolean animateToPosition = true;

    public XYPlotPanX(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        initAnimator();
    }

    public XYPlotPanX(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        initAnimator();
    }

    public XYPlotPanX(Context context, String title) {
        super(context, title);
        initAnimator();
    }

    public XYPlotPanX(Context context, String title, Plot.RenderMode mode) {
        super(context, title, mode);
        setOnTouchListener(this);
        initAnimator();
    }

    protected void initAnimator() {
        panAnimator = new ValueAnimator();
    }

    /**
     * @param limit points to the max X value you can see when panning right
     */
    public void setDomainPanUpperLimit(Number limit) {
        maxXLimit = limit.doubleValue();
    }

    /**
     * @param limit points to the min X value you can see when panning left
     */
    public void setDomainPanLowerLimit(Number limit) {
        minXLimit = limit.doubleValue();
    }

    public void setPanListener(PlotPanListener listener) {
        this.listener = listener;
    }

    /**
     * Sets up, if pan should snap to nearest data interval
     */
    public void setSnapToInterval(boolean snapToInterval) {
        this.snapToInterval = snapToInterval;
    }

    /**
     * Both overloads route through setBounds so that the pan state follows every boundary change.
     */
    @Override
    public synchronized void setDomainBoundaries(Number lowerBoundary, BoundaryMode lowerBoundaryMode, Number upperBoundary, BoundaryMode upperBoundaryMode) {
        super.setDomainBoundaries(lowerBoundary, lowerBoundaryMode, upperBoundary, upperBoundaryMode);
        setBounds(lowerBoundary, upperBoundary);
    }

    @Override
    public synchronized void setDomainBoundaries(Number lowerBoundary, Number upperBoundary, BoundaryMode mode) {
        super.setDomainBoundaries(lowerBoundary, upperBoundary, mode);
        setBounds(lowerBoundary, upperBoundary);
    }

    protected void setBounds(Number lowerBoundary, Number upperBoundary) {
        currentMinX = lowerBoundary.doubleValue();
        currentMaxX = upperBoundary.doubleValue();

        // the visible range is kept while panning, only external calls change it
        if (!mCalledBySelf)
            setXRange(lowerBoundary, upperBoundary);

        mCalledBySelf = false;
    }

    protected void setXRange(Number lowerBoundary, Number upperBoundary) {
        xRange = upperBoundary.doubleValue() - lowerBoundary.doubleValue();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While the animation runs, events are still consumed because true is returned, but they
        // are otherwise dropped.
        if (!panAnimator.isRunning()) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Both values are saved for the later snap or restore in finishPan and
                    // cancelPan.
                    lastTouchPosition = new PointF(event.getX(), event.getY());
                    minXWhenPanStarted = currentMinX;
                    break;

                case MotionEvent.ACTION_MOVE:
                    pan(event);
                    break;

                case MotionEvent.ACTION_UP:
                    finishPan();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    cancelPan();
                    break;

                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Each move applies the delta since the previous event, not since ACTION_DOWN. The listener is
     * notified before the new boundaries are applied.
     */
    protected void pan(MotionEvent motionEvent) {
        PointF prevTouchPosition = lastTouchPosition;
        lastTouchPosition = new PointF(motionEvent.getX(), motionEvent.getY());
        double newMinX = calculatePan(prevTouchPosition);

        if (listener != null)
            listener.onPan(newMinX, newMinX + xRange);

        mCalledBySelf = true;
        setDomainBoundaries(newMinX, newMinX + xRange, BoundaryMode.FIXED);
        redraw();
    }

    protected double calculatePan(PointF prevTouchPosition) {
        double newMinX = currentMinX;
        // Example: xRange 1000, width 500 px, finger moves 50 px left. The offset is 50*1000/500 =
        // 100, so the window moves right by 100. The upper clamp is checked last, so it wins when
        // xRange is wider than the limits' span.
        double offset = ((prevTouchPosition.x - lastTouchPosition.x) * (xRange)) / getWidth();
        newMinX += offset;
        if (newMinX < minXLimit)
            newMinX = minXLimit;

        if (newMinX + xRange > maxXLimit)
            newMinX = maxXLimit - xRange;

        return newMinX;
    }

    protected void finishPan() {
        if (snapToInterval) {
            // snap one whole range in the direction of the pan
            double newMinX = minXWhenPanStarted;
            // Example: start 1000, xRange 1000, current 1300. The distance is -300, so the target
            // is 2000. A zero distance returns the window to 1000.
            double distanceTravelled = minXWhenPanStarted - currentMinX;
            if (distanceTravelled > 0)
                newMinX = minXWhenPanStarted - xRange;
            else if (distanceTravelled < 0)
                newMinX = minXWhenPanStarted + xRange;
            if (animateToPosition) {
                panToPosition(newMinX);
            } else {
                mCalledBySelf = true;
                setDomainBoundaries(newMinX, newMinX + xRange, BoundaryMode.FIXED);
                redraw();
                if (listener != null)
                    listener.onPanFinished(currentMinX, currentMaxX);
            }
        } else {
            if (listener != null)
                listener.onPanFinished(currentMinX, currentMaxX);
        }
    }

    /**
     * With animation, the listener gets onPanCancelled here and then onPanFinished when the
     * animation ends. Without snapping, a cancel is handled the same as finishing.
     */
    protected void cancelPan() {
        if (snapToInterval) {
            if (listener != null)
                listener.onPanCancelled();

            if (animateToPosition)
                panToPosition(minXWhenPanStarted);
            else {
                mCalledBySelf = true;
                setDomainBoundaries(minXWhenPanStarted, minXWhenPanStarted + xRange, BoundaryMode.FIXED);
                redraw();
            }
        } else
            finishPan();
    }

    /**
     * Example: current 1300, target 2000, xRange 1000. The distance is -700 and the duration
     * 500*0.7 = 350 ms. The animated value runs 0 to -700, and startMinX - value runs 1300 to
     * 2000.
     */
    protected void panToPosition(final Number targetMinX) {
        // A call made while an animation is already running is ignored.
        if (!panAnimator.isRunning()) {
            int distance = (int) (currentMinX - targetMinX.doubleValue());

            final double startMinX = currentMinX;

            // The animator is reused, so listeners from the previous run are removed first.
            panAnimator.removeAllUpdateListeners();
            panAnimator.removeAllListeners();
            panAnimator.setIntValues(0, distance);
            panAnimator.setDuration((int) Math.max(0, 500 * Math.abs(distance / xRange)));
            panAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    double newMinX = startMinX - value;
                    mCalledBySelf = true;
                    setDomainBoundaries(newMinX, newMinX + xRange, BoundaryMode.FIXED);
                    redraw();
                }
            });
            panAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The exact target is set at the end, which covers the fractional part lost
                    // when the distance was cast to int.
                    mCalledBySelf = true;
                    setDomainBoundaries(targetMinX, targetMinX.doubleValue() + xRange, BoundaryMode.FIXED);
                    redraw();
                    if (listener != null)
                        listener.onPanFinished(targetMinX, targetMinX.doubleValue() + xRange);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            panAnimator.start();
        }
    }

}
