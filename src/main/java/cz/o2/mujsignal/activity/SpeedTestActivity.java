/*
 * Runs a three-phase network test (ping, then download, then upload) through a SpeedTest object
 * and turns its progress into a live number, a progress indicator and a bar graph of sample
 * speeds. startTest builds one SpeedTest, registers this activity as all four of its listeners and
 * starts it; the listener callbacks update the views, and each finished phase appends a
 * star-rating row to ratingContainer. When the upload phase ends, fails or is cancelled, the live
 * views fade out and the result panel fades in. mSpeedTest doubles as the busy flag: while it is
 * non-null, startTest does nothing, and only the result-saved or test-cancelled callbacks clear
 * it. onStart resets the views, so a return to the activity shows a fresh screen.
 */
package cz.o2.mujsignal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.MathUtils;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.speedtest.SpeedTest;
import cz.o2.mujsignal.utils.task.SpeedTestTask;
import cz.o2.mujsignal.views.DotProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;

public class SpeedTestActivity extends BaseActivity
        implements SpeedTest.SpeedTestListener, SpeedTest.SpeedTestDlListener, SpeedTest.SpeedTestUlListener, SpeedTest.PingTestListener {

    // Constants

    public static final String PREFERENCE_DOMAIN = "SpeedTest";

    /**
     * Phase durations handed to SpeedTest; the ping value is compared with a
     * System.currentTimeMillis difference, so it is in milliseconds, and the download and upload
     * values also size the placeholder bar series.
     */
    public static final int MAX_PING_TEST_DURATION = 5000;
    public static final int MAX_DL_TEST_DURATION = 12000;
    public static final int MAX_UL_TEST_DURATION = 6000;

    /**
     * Download rating thresholds in bits per second, the unit of avgSpeed (bytes * 8000 / elapsed
     * ms); as multiples of 1048576 they are 70, 40, 25, 15, 8 and 3. getSpeedDlRating refers to
     * them by their field names as strings.
     */
    public static final long RATING_SPEED_DL_6STARS_THRESHOLD = 5 * 14680064L;
    public static final long RATING_SPEED_DL_5STARS_THRESHOLD = 4 * 10485760L;
    public static final long RATING_SPEED_DL_4STARS_THRESHOLD = 26214400L;
    public static final long RATING_SPEED_DL_3STARS_THRESHOLD = 15728640L;
    public static final long RATING_SPEED_DL_2STARS_THRESHOLD = 8388608L;
    public static final long RATING_SPEED_DL_1STARS_THRESHOLD = 3145728L;

    /**
     * Upload thresholds, same unit as the download ones: 20, 10, 5, 2, 1 and 0.5 times 1048576
     * bits per second, looked up by name in getSpeedUlRating.
     */
    public static final long RATING_SPEED_UL_6STARS_THRESHOLD = 2 * 10485760L;
    public static final long RATING_SPEED_UL_5STARS_THRESHOLD = 10485760L;
    public static final long RATING_SPEED_UL_4STARS_THRESHOLD = 5242880L;
    public static final long RATING_SPEED_UL_3STARS_THRESHOLD = 2097152L;
    public static final long RATING_SPEED_UL_2STARS_THRESHOLD = 1048576L;
    public static final long RATING_SPEED_UL_1STARS_THRESHOLD = 524288L;

    public static final String EXTRA_VIEW_MODE = "ViewMode";
    /**
     * Read once in onCreate into mStartImmediate; onStart acts on it.
     */
    public static final String EXTRA_START_IMMEDIATELY = "StartImmediately";

    // Views

    protected TextView speedText;
    /**
     * Live readout of the running phase: the number in speedText and its unit here, either ms for
     * ping or the unit Presentation picks for the speed.
     */
    protected TextView speedUnitsText;

    protected DotProgressIndicator progressIndicator;
    protected TextView statusText;
    protected XYPlot mProgressGraph;
    /**
     * Created once in initGraph and reused for both the download and upload series, so both phases
     * draw in the same colour.
     */
    protected BarFormatter mSpeedTestSeriesFormatter;

    /**
     * Final per-phase values shown in resultContainer after the fade in onSpeedTestFinished.
     */
    protected TextView resultPing;
    protected TextView resultPingUnits;
    protected TextView resultUl;
    protected TextView resultUlUnits;
    protected TextView resultDl;
    protected TextView resultDlUnits;

    /**
     * Holds one inflated row per rating; it is emptied in onStart so repeated runs do not pile up
     * rows.
     */
    protected ViewGroup ratingContainer;
    protected ViewGroup resultContainer;
    protected ViewGroup testHighlightsContainer;

    // Start test
    protected Button startTest;

    // Internal variables

    protected long mPingTestStartTimestamp;

    /**
     * Graph range in bits per second, widened by each sample; both start at 0 and are reset to 0
     * only when the upload phase begins, so the minimum stays at 0 unless a sample is negative.
     */
    protected float mProgressGraphMax;
    protected float mProgressGraphMin;

    protected SimpleXYSeries mDownloadSeries;
    protected SimpleXYSeries mUploadSeries;

    /**
     * Count of leading placeholder bars removed so far; once it reaches the placeholder count, new
     * samples are appended without dropping any.
     */
    protected int mDownloadSeriesLength = 0;
    protected int mUploadSeriesLength = 0;

    /**
     * Non-null while a test runs or its result is pending; startTest uses this as its guard.
     */
    protected SpeedTest mSpeedTest;

    protected boolean mStartImmediate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_speedtest);

        setToolbarView(R.id.toolbar);

        // Init views
        speedText = (TextView) findViewById(R.id.speedTestSpeed);
        speedUnitsText = (TextView) findViewById(R.id.speedTestSpeedUnits);
        progressIndicator = (DotProgressIndicator) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.statusText);
        ratingContainer = (LinearLayout) findViewById(R.id.speedTestRating);
        testHighlightsContainer = (ViewGroup) findViewById(R.id.testHighlights);
        resultContainer = (ViewGroup) findViewById(R.id.speedTestResults);
        resultDl = (TextView) findViewById(R.id.speedTestResultDl);
        resultDlUnits = (TextView) findViewById(R.id.speedTestResultDlUnits);
        resultUl = (TextView) findViewById(R.id.speedTestResultUl);
        resultUlUnits = (TextView) findViewById(R.id.speedTestResultUlUnits);
        resultPing = (TextView) findViewById(R.id.speedTestResultPing);
        resultPingUnits = (TextView) findViewById(R.id.speedTestResultPingUnits);
        mProgressGraph = (XYPlot) findViewById(R.id.speedTestProgressGraph);
        // The graph is configured once here; series are only added per phase later.
        initGraph(mProgressGraph);
        startTest = (Button) findViewById(R.id.startTest);

        startTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        // Retrieve extras
        Intent intent = getIntent();
        // getBooleanExtra defaults to false, so the test auto-starts only when the caller
        // explicitly sets the extra.
        if (intent != null) {
            mStartImmediate = intent.getBooleanExtra(EXTRA_START_IMMEDIATELY, false);
        }
    }

    /**
     * Switches between the start button and the highlights area; the two are never visible
     * together.
     */
    public void setShowStartTestButton(boolean show) {
        if (show) {
            testHighlightsContainer.setVisibility(View.GONE);
            startTest.setVisibility(View.VISIBLE);
        } else {
            testHighlightsContainer.setVisibility(View.VISIBLE);
            startTest.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resets the result screen left by onSpeedTestFinished: visibility and alpha are restored
        // because the previous run faded these views out and hid them.
        clearRating();
        statusText.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
        progressIndicator.setVisibility(View.VISIBLE);
        mProgressGraph.setAlpha(1f);
        statusText.setAlpha(1f);
        testHighlightsContainer.setAlpha(1f);
        progressIndicator.setAlpha(1f);

        setShowStartTestButton(true);

        // Runs on every onStart, not only the first; a second call while mSpeedTest is still set
        // is ignored by the guard in startTest.
        if (mStartImmediate) {
            startTest();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops any running test when the activity leaves the foreground; the field itself is
        // cleared only by onResultSaved, onResultSaveCancelled or onTestCancelled.
        if (mSpeedTest != null) mSpeedTest.cancel(true);
    }


    /**
     * Strips all plot decoration (backgrounds, borders, grid lines, labels, legend and margins) so
     * only the bars fill the view, and fixes an initial range of 0 to 10 that the progress
     * callbacks later replace.
     */
    protected void initGraph(XYPlot plot) {
        plot.setBackgroundPaint(null);
        plot.setBorderPaint(null);

        plot.setPlotMargins(0f, 0f, 0f, 0f);
        plot.setPlotPadding(0f, 0f, 0f, 0f);

        plot.setRangeBoundaries(0, 10, BoundaryMode.FIXED);

        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.getLayoutManager().remove(plot.getDomainLabelWidget());
        plot.getLayoutManager().remove(plot.getRangeLabelWidget());

        XYGraphWidget graphWidget = plot.getGraphWidget();
        graphWidget.setSize(new SizeMetrics(0f, SizeLayoutType.FILL, 0f, SizeLayoutType.FILL));
        graphWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT, 0f, YLayoutStyle.ABSOLUTE_FROM_TOP);

        graphWidget.setPadding(0f, 0f, 0f, 0f);
        graphWidget.setMargins(0f, 0f, 0f, 0f);
        graphWidget.setGridPadding(0f, 0f, 0f, 0f);

        graphWidget.setBackgroundPaint(null);
        graphWidget.setBorderPaint(null);
        graphWidget.setGridBackgroundPaint(null);

        graphWidget.setDomainGridLinePaint(null);
        graphWidget.setRangeGridLinePaint(null);
        graphWidget.setDomainLabelPaint(null);
        graphWidget.setRangeLabelPaint(null);
        graphWidget.setDomainOriginLinePaint(null);
        graphWidget.setRangeOriginLinePaint(null);
        graphWidget.setDomainOriginLabelPaint(null);
        graphWidget.setRangeOriginLabelPaint(null);

        graphWidget.setDomainLabelWidth(0f);
        graphWidget.setRangeLabelWidth(0f);

        // Places the cursor at -1, -1, outside the plot.
        graphWidget.setCursorPosition(-1, -1);

        // Guarded so a second call keeps the existing formatter.
        if (mSpeedTestSeriesFormatter == null) {
            mSpeedTestSeriesFormatter = new BarFormatter(
                    getResources().getColor(R.color.full_blue),
                    getResources().getColor(R.color.full_blue)
            );
        }
    }

    /**
     * Pre-fills a series with zero bars, one per 400 units of duration; the division is integer,
     * so 12000 gives 30 bars, 6000 gives 15, and a duration below 400 gives none.
     */
    protected static void setExpectedSampleCount(int duration, SimpleXYSeries series) {
        int expectedSamples = (int) Math.floor(duration / 100L / 4L);

        ArrayList<Float> seriesModel = new ArrayList<>();
        for (int i = 0; i < expectedSamples; i++) {
            seriesModel.add(0f);
        }

        series.setModel(seriesModel, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
    }

    /**
     * Builds and configures the test only when none is active, and hides the start button first so
     * it cannot be pressed again; durations and size caps must be set before start() so the phases
     * use them.
     */
    protected void startTest() {
        if (mSpeedTest == null) {
            setShowStartTestButton(false);
            mSpeedTest = new SpeedTest(getApplicationContext());
            mSpeedTest.setListener(this);
            mSpeedTest.setPingListener(this);
            mSpeedTest.setDownloadListener(this);
            mSpeedTest.setUploadListener(this);

            mSpeedTest.pingTest.setTestDuration(MAX_PING_TEST_DURATION);
            mSpeedTest.downloadTest.setTestDuration(MAX_DL_TEST_DURATION);
            // Download and upload are each capped at 200 MiB (209715200 bytes) of transfer besides
            // their duration limit.
            mSpeedTest.downloadTest.setMaxTestSize(200L * 1024 * 1024 /* 200 MB */);
            mSpeedTest.uploadTest.setTestDuration(MAX_UL_TEST_DURATION);
            mSpeedTest.uploadTest.setMaxTestSize(200L * 1024 * 1024 /* 200 MB */);

            mSpeedTest.start();
        }
    }

    @Override
    public void onPingBeforeStarted() {
        // Start time for the time-based half of the ping progress in onPingProgressUpdate.
        mPingTestStartTimestamp = System.currentTimeMillis();
        progressIndicator.setProgress(0.0f);
        progressIndicator.setAnchor(DotProgressIndicator.Anchor.SIDES);
        statusText.setText(getString(R.string.speedtest_status_testingPing));
    }

    @Override
    public void onPingProgressUpdate(int packetsReceived, int packetsTotal, Double avgTime) {
        // Progress is the larger of packets received and time used, capped at 1; for example 3 of
        // 10 packets after 2500 ms gives max(0.3, 0.5) = 0.5, so the bar moves even when replies
        // are slow.
        float progress = Math.min(
                1f,
                Math.max(
                        packetsReceived / (float) packetsTotal,
                        ((System.currentTimeMillis() - mPingTestStartTimestamp) / (float) MAX_PING_TEST_DURATION)
                )
        );

        statusText.setText(getString(R.string.speedtest_status_testingPing));
        progressIndicator.setProgress(progress);
        speedText.setText(Presentation.formatNumber(avgTime, 0));
        speedUnitsText.setText("ms");
    }

    @Override
    public void onPingFinished(Double averageTime, int packetsTransmitted, int packetsReceived, int packetsLost) {
        progressIndicator.setProgress(1f);

        // A null average yields no ping rating row and no final ping value.
        if (averageTime != null) {
            setPingRating(averageTime, packetsTransmitted, packetsLost);
        }
    }

    @Override
    public void onPingError(String errorMessage) {
        progressIndicator.setProgress(1f);
        statusText.setText(errorMessage);
    }

    @Override
    public void onPingCancelled(Double averageTime) {
        progressIndicator.setProgress(1f);
    }

    @Override
    public void onSpeedTestDlBeforeStarted() {
        // Starts a fresh download series of zero placeholders so the graph shows a full row of
        // bars from the first sample on.
        mProgressGraph.setVisibility(View.VISIBLE);
        // An earlier run's upload bars and counters go, so each run starts from the placeholders.
        if (mUploadSeries != null) mProgressGraph.removeSeries(mUploadSeries);
        mDownloadSeriesLength = 0;
        mDownloadSeries = new SimpleXYSeries(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
        setExpectedSampleCount(MAX_DL_TEST_DURATION, mDownloadSeries);

        mProgressGraph.addSeries(mDownloadSeries, mSpeedTestSeriesFormatter);

        // The cast relies on the bar formatter having made a BarRenderer the plot's renderer for
        // this series; width style VARIABLE_WIDTH with gap 0 lets bars fit the point count side by
        // side.
        BarRenderer barRenderer = (BarRenderer) mProgressGraph.getRenderer(BarRenderer.class);
        barRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH, 0);

        progressIndicator.setAnchor(DotProgressIndicator.Anchor.RIGHT);
        statusText.setText(getString(R.string.speedtest_status_testingDownload));
    }

    @Override
    public void onSpeedTestDlProgressUpdate(long bytesTransferred, long timeElapsed, float lastSampleSpeed) {
        // Updates are ignored until 51200 bytes (50 KiB) have moved, so early, noisy speed
        // estimates do not show.
        if (bytesTransferred >= 50 * 1024) {
            float progress = timeElapsed / (float) MAX_DL_TEST_DURATION;
            // Bits per second from bytes and elapsed milliseconds: 1000000 bytes after 1000 ms
            // gives 8000000.
            float avgSpeed = bytesTransferred * 8000f / timeElapsed;

            // Mostly the running average with a 0.5% pull toward the latest sample, so the readout
            // moves smoothly.
            float speed = (float) (0.995 * avgSpeed + 0.005 * lastSampleSpeed);

            progressIndicator.setProgress(progress);
            speedText.setText(Presentation.getHumanReadableSpeedNumber(speed, 1));
            speedUnitsText.setText(Presentation.getHumanReadableSpeedUnits(speed));

            mProgressGraphMax = Math.max(mProgressGraphMax, lastSampleSpeed);
            mProgressGraphMin = Math.min(mProgressGraphMin, lastSampleSpeed);

            // Sliding window over the placeholders: with 30 zeros, each of the first 30 samples is
            // appended and one zero dropped, keeping 30 bars; from the 31st sample on, the series
            // only grows.
            mDownloadSeries.addLast(mDownloadSeries.size() + 1, lastSampleSpeed);
            if (mDownloadSeriesLength < (mDownloadSeries.size() - 1)) {
                mDownloadSeries.removeFirst();
                mDownloadSeriesLength++;
            }
            // The range is re-fixed on each sample from the tracked extremes, then redrawn so the
            // new bar appears.
            mProgressGraph.setRangeBoundaries(mProgressGraphMin, mProgressGraphMax, BoundaryMode.FIXED);
            mProgressGraph.redraw();
        }
    }

    @Override
    public void onSpeedTestDlFinished(long bytesTransferred, long timeElapsed, ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        // Overall average in bits per second; this value, not the smoothed live one, is shown and
        // rated.
        double avgSpeed = (bytesTransferred * 8000.0) / timeElapsed;

        progressIndicator.setProgress(1f);
        speedText.setText(Presentation.getHumanReadableSpeedNumber(avgSpeed, 1));
        speedUnitsText.setText(Presentation.getHumanReadableSpeedUnits(avgSpeed));

        setDownloadRating(avgSpeed, samples);
    }

    @Override
    public void onSpeedTestDlError(String errorMessage) {
        // Download failure or cancellation only sets the status text; unlike the upload handlers,
        // it does not switch to the result screen.
        onSpeedTestError(errorMessage);
    }

    @Override
    public void onSpeedTestDlCancelled(long bytesTransferred, long timeElapsed, ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        onSpeedTestCancelled();
    }

    @Override
    public void onSpeedTestUlBeforeStarted() {
        mProgressGraph.setVisibility(View.VISIBLE);
        // Upload speeds use their own graph scale, so the range tracked during download is dropped
        // here.
        mProgressGraphMax = 0f;
        mProgressGraphMin = 0f;
        // Removes the download bars so only upload bars are drawn in this phase.
        if (mDownloadSeries != null) mProgressGraph.removeSeries(mDownloadSeries);
        mUploadSeriesLength = 0;
        mUploadSeries = new SimpleXYSeries(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
        setExpectedSampleCount(MAX_UL_TEST_DURATION, mUploadSeries);

        mProgressGraph.addSeries(mUploadSeries, mSpeedTestSeriesFormatter);

        BarRenderer barRenderer = (BarRenderer) mProgressGraph.getRenderer(BarRenderer.class);
        barRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH, 0);

        // Each phase anchors the indicator differently: SIDES for ping, RIGHT for download, LEFT
        // for upload.
        progressIndicator.setAnchor(DotProgressIndicator.Anchor.LEFT);
        statusText.setText(getString(R.string.speedtest_status_testingUpload));
    }

    @Override
    public void onSpeedTestUlProgressUpdate(long bytesTransferred, long timeElapsed, float lastSampleSpeed) {
        // Same threshold, smoothing and placeholder window as the download update, with 15
        // placeholders for the 6000 upload duration.
        if (bytesTransferred >= 50 * 1024) {
            float progress = timeElapsed / (float) MAX_UL_TEST_DURATION;
            float avgSpeed = bytesTransferred * 8000f / timeElapsed;

            float speed = (float) (0.995 * avgSpeed + 0.005 * lastSampleSpeed);

            progressIndicator.setProgress(progress);
            speedText.setText(Presentation.getHumanReadableSpeedNumber(speed, 1));
            speedUnitsText.setText(Presentation.getHumanReadableSpeedUnits(speed));

            mProgressGraphMax = Math.max(mProgressGraphMax, lastSampleSpeed);
            mProgressGraphMin = Math.min(mProgressGraphMin, lastSampleSpeed);

            mUploadSeries.addLast(mUploadSeries.size() + 1, lastSampleSpeed);
            if (mUploadSeriesLength < (mUploadSeries.size() - 1)) {
                mUploadSeries.removeFirst();
                mUploadSeriesLength++;
            }
            mProgressGraph.setRangeBoundaries(mProgressGraphMin, mProgressGraphMax, BoundaryMode.FIXED);
            mProgressGraph.redraw();
        }
    }

    @Override
    public void onSpeedTestUlFinished(long bytesTransferred, long timeElapsed, ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        // Upload is the last phase, so every upload outcome (finished, error, cancelled) ends with
        // onSpeedTestFinished.
        double avgSpeed = (bytesTransferred * 8000.0) / timeElapsed;

        progressIndicator.setProgress(1f);
        speedText.setText(Presentation.getHumanReadableSpeedNumber(avgSpeed, 1));
        speedUnitsText.setText(Presentation.getHumanReadableSpeedUnits(avgSpeed));

        setUploadRating(avgSpeed, samples);
        onSpeedTestFinished();
    }

    @Override
    public void onSpeedTestUlError(String errorMessage) {
        onSpeedTestError(errorMessage);
        onSpeedTestFinished();
    }

    @Override
    public void onSpeedTestUlCancelled(long bytesTransferred, long timeElapsed, ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        onSpeedTestCancelled();
        onSpeedTestFinished();
    }

    public void onSpeedTestError(String errorMessage) {
        statusText.setText(errorMessage);
    }

    public void onSpeedTestCancelled() {
        statusText.setText(getString(R.string.speedtest_cancelled));
    }

    /**
     * One fadeOut instance is shared by all four views, so the listener set through
     * testHighlightsContainer.getAnimation() is on that shared animation; when it ends, the live
     * views are hidden and the result panel fades in over 500 ms.
     */
    public void onSpeedTestFinished() {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(500L);
        fadeOut.setRepeatCount(0);

        testHighlightsContainer.startAnimation(fadeOut);
        progressIndicator.startAnimation(fadeOut);
        mProgressGraph.startAnimation(fadeOut);
        statusText.startAnimation(fadeOut);

        final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(500L);
        fadeIn.setRepeatCount(0);

        testHighlightsContainer.getAnimation().setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mProgressGraph.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                testHighlightsContainer.setVisibility(View.GONE);
                progressIndicator.setVisibility(View.GONE);
                resultContainer.setVisibility(View.VISIBLE);

                resultContainer.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onResultSaved() {
        // Clearing the reference is what allows startTest to run again.
        mSpeedTest = null;
    }

    @Override
    public void onResultSaveCancelled() {
        mSpeedTest = null;
    }

    @Override
    public void onTestCancelled() {
        mSpeedTest = null;
    }

    // Internal test metric logic

    protected void setPingRating(double averageTime, int packetsTransmitted, int packetsLost) {
        // Ping contributes only the packet-loss row; the average time goes straight to the result
        // text.
        addTestMetric(getString(R.string.speedtest_metric_packet_loss), getString(R.string.speedtest_metric_packet_loss_description), getPingRating(packetsLost, packetsTransmitted));

        resultPing.setText(Presentation.formatNumber(averageTime, 0));
    }

    /**
     * Row order on screen follows the call order: packet loss, stability, download, then upload.
     */
    protected void setDownloadRating(double avgSpeed, ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        addTestMetric(getString(R.string.speedtest_metric_stability), getString(R.string.speedtest_metric_stability_description), getSpeedVariationRating(samples));
        addTestMetric(getString(R.string.speedtest_metric_download), getString(R.string.speedtest_metric_download_description), getSpeedDlRating(avgSpeed));

        resultDl.setText(Presentation.getHumanReadableSpeedNumber(avgSpeed, 1));
        resultDlUnits.setText(Presentation.getHumanReadableSpeedUnits(avgSpeed));
    }

    protected void setUploadRating(double avgSpeed, ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        addTestMetric(getString(R.string.speedtest_metric_upload), getString(R.string.speedtest_metric_upload_description), getSpeedUlRating(avgSpeed));

        resultUl.setText(Presentation.getHumanReadableSpeedNumber(avgSpeed, 1));
        resultUlUnits.setText(Presentation.getHumanReadableSpeedUnits(avgSpeed));
    }

    /**
     * Rates how steady the download was from the coefficient of variation of the sample speeds,
     * after trimming extremes.
     */
    protected int getSpeedVariationRating(ArrayList<SpeedTestTask.SpeedTestSample> samples) {
        ArrayList<Double> data = new ArrayList<>();
        for (SpeedTestTask.SpeedTestSample sample : samples) {
            data.add((double) sample.avgSpeed);
        }

        Collections.sort(data);
        // Discard first and last 10%
        data.subList(0, (int) Math.floor(data.size() * 0.1)).clear();
        data.subList((int) Math.floor(data.size() * 0.9), data.size()).clear();

        double var = MathUtils.getCoefVariation(data.toArray(new Double[data.size()]));

        // Lower variation scores higher: 0.05 or less gives 6, up to 0.1 gives 5, 0.2 gives 4,
        // 0.25 gives 3, 0.35 gives 2, 0.5 gives 1, anything above gives 0.
        return var <= 0.05 ? 6 : (var <= 0.1 ? 5 : (var <= 0.2 ? 4 : (var <= 0.25 ? 3 : (var <= 0.35 ? 2 : (var <= 0.5 ? 1 : 0)))));
    }

    /**
     * No loss gives 6 and exactly one lost packet gives 3; beyond that the loss ratio is used, in
     * float so it is not truncated: 3 lost of 20 is 0.15, which gives 1.
     */
    protected int getPingRating(int packetsLost, int packetsTransmitted) {
        return packetsLost == 0 ? 6 : (packetsLost < 2 ? 3 : ((float) packetsLost / packetsTransmitted < 0.1 ? 2 : ((float) packetsLost / packetsTransmitted < 0.2 ? 1 : 0)));
    }

    /**
     * Picks the highest threshold the average reaches, checking from 6 down; for example 20000000
     * bits per second is below 25 × 1048576 but at least 15 × 1048576, so it rates 3.
     */
    protected int getSpeedDlRating(double averageSpeed) {
        return averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_DL_6STARS_THRESHOLD") ? 6 :
                (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_DL_5STARS_THRESHOLD") ? 5 :
                        (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_DL_4STARS_THRESHOLD") ? 4 :
                                (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_DL_3STARS_THRESHOLD") ? 3 :
                                        (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_DL_2STARS_THRESHOLD") ? 2 :
                                                (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_DL_1STARS_THRESHOLD") ? 1 : 0)))));
    }

    /**
     * Same cascade as the download rating against the upload thresholds; for example 3000000 bits
     * per second reaches 2 × 1048576 but not 5 × 1048576, so it rates 3.
     */
    protected int getSpeedUlRating(double averageSpeed) {
        return averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_UL_6STARS_THRESHOLD") ? 6 :
                (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_UL_5STARS_THRESHOLD") ? 5 :
                        (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_UL_4STARS_THRESHOLD") ? 4 :
                                (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_UL_3STARS_THRESHOLD") ? 3 :
                                        (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_UL_2STARS_THRESHOLD") ? 2 :
                                                (averageSpeed >= PreferenceManager.getLongConstant(getClass(), this, "RATING_SPEED_UL_1STARS_THRESHOLD") ? 1 : 0)))));
    }

    /**
     * Draws a rating of 0 to 6 as three 30 dp icons: one full star per 2 points, a half star for
     * an odd remainder, then empty outlines up to three icons.
     */
    protected void addTestMetric(String name, String description, int value) {
        // Values above 6 wrap around, so 7 becomes 1 and 12 becomes 0; the rating methods here
        // only return 0 to 6.
        if (value > 6) value = value % 6;

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against ratingContainer for its layout params but not attached yet; the row is
        // added at the end, once filled.
        LinearLayout container = (LinearLayout) li.inflate(R.layout.speedtest_metric_content, ratingContainer, false);

        LinearLayout metricRating = (LinearLayout) container.findViewById(R.id.metricValue);
        float i = 0f;
        // For value 5: two full stars bring i to 4, the half-star loop adds one at i = 5, and the
        // row already has 3 icons, so no outline is added.
        while (i + 2 <= value) {
            ImageView im = new ImageView(this);
            im.setLayoutParams(new ViewGroup.LayoutParams((int) (Presentation.dpToPx(this, 30)), (int) (Presentation.dpToPx(this, 30))));
            im.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_48dp));
            metricRating.addView(im);
            i += 2;
        }
        while (i + 1 <= value) {
            ImageView im = new ImageView(this);
            im.setLayoutParams(new ViewGroup.LayoutParams((int) (Presentation.dpToPx(this, 30)), (int) (Presentation.dpToPx(this, 30))));
            im.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_half_black_48dp));
            metricRating.addView(im);
            i += 1;
        }

        int n = metricRating.getChildCount();
        // Pads to exactly three icons, so 0 or a negative value shows three outlines.
        for (int k = n; k < 3; k++) {
            ImageView im = new ImageView(this);
            im.setLayoutParams(new ViewGroup.LayoutParams((int) (Presentation.dpToPx(this, 30)), (int) (Presentation.dpToPx(this, 30))));
            im.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_border_black_48dp));
            metricRating.addView(im);
        }

        TextView metricName = (TextView) container.findViewById(R.id.metricName);
        metricName.setText(name);

        // With a null description the detail text keeps whatever the layout gives it.
        if (description != null) {
            TextView metricDetail = (TextView) container.findViewById(R.id.metricDetail);
            metricDetail.setText(description);
        }

        ratingContainer.addView(container);
    }

    protected void clearRating() {
        ratingContainer.removeAllViews();
    }
}
