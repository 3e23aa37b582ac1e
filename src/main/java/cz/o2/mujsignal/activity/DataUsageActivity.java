/*
 * Activity screen that charts data usage over a chosen time window as bars and lists usage per app
 * or per network for the same window. Choosing a range in the toolbar menu sets the window, bucket
 * interval and axis stepping, clears the graph, and then starts one background task for graph
 * buckets and one for list rows. Their results come back through onGraphResults and onListResults.
 * When a pan ends at a new start, the window moves: only buckets older than graphHorizon are
 * fetched and added to the existing series, while the list is reloaded for the new window. A
 * progress dialog covers graph loads only, and recreation restores just the selected range, which
 * reruns the whole setup.
 */
package cz.o2.mujsignal.activity;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYStepMode;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.MathUtils;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.chart.DataUsageAxisFormat;
import cz.o2.mujsignal.utils.chart.TimeAxisFormat;
import cz.o2.mujsignal.utils.chart.XYLinkedSeries;
import cz.o2.mujsignal.utils.chart.XYPlotPanX;
import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.ResultList;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.device.AppInfoProvider;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;
import cz.o2.mujsignal.utils.list.AppUsageListAdapter;
import cz.o2.mujsignal.utils.list.NetworkUsageListAdapter;
import cz.o2.mujsignal.utils.task.GetUsageGraphDataTask;
import cz.o2.mujsignal.utils.task.GetUsageListDataTask;
import cz.o2.mujsignal.utils.usage.DataPlan;
import cz.o2.mujsignal.utils.usage.UsageItem;
import cz.o2.mujsignal.utils.usage.UsageListMode;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;
import cz.o2.mujsignal.views.NonScrollingListView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Shows data usage of apps and networks
 * <p/>
 * Data is loaded from the usage database in background tasks:
 * 1) usage data over time for the graph
 * 2) usage data per app or per network for the list
 */
public class DataUsageActivity extends BaseActivity
        implements
        GetUsageGraphDataTask.GetUsageDataTaskListener,
        GetUsageListDataTask.GetUsageListDataTaskListener,
        XYPlotPanX.PlotPanListener
{
    /**
     * Created in onCreate; in this class it is only used to ask whether any usage has been
     * recorded yet.
     */
    protected UsageDatabaseClient dbh;
    /**
     * Selected window type, saved on recreation and passed to TimeAxisFormat for domain labels;
     * DAY applies when no saved state exists.
     */
    protected DataRange range = DataRange.DAY;
    /**
     * Bucket length in milliseconds for graph queries; always set together with range in
     * setDataInterval.
     */
    protected long interval = Presentation.INTERVAL_HOUR;

    protected final static String EXTRA_STATE_RANGE = "Range";
    protected final static String EXTRA_STATE_FROM_TS = "FromTS";
    protected final static String EXTRA_STATE_TO_TS = "ToTS";
    protected final static String EXTRA_STATE_INTERVAL = "Interval";
    protected final static String EXTRA_STATE_LIST_MODE = "ListMode";

    protected LinearLayout mUsageContent;
    protected TextView mNoDataMessage;

    protected XYPlotPanX mUsageGraph;
    /**
     * The single bar series shown; it is created on the first non-empty graph result, later
     * results for the same window go into the same instance, and resetGraph drops it.
     */
    protected XYLinkedSeries mUsageSeries;
    protected XYLinkedSeries mUsageSeriesWifi;
    protected BarFormatter mUsageSeriesWifiFormatter;
    protected BarFormatter mUsageSeriesFormatter;
    protected ViewGroup mUsageListContainer;
    protected NonScrollingListView mUsageList;
    protected ProgressDialog mProgressDialog;
    protected ToggleButton mUsageModeApp;
    protected ToggleButton mUsageModeNtw;

    /**
     * Current window bounds, set by setDataInterval and replaced by onPanFinished; both the graph
     * and list queries read them.
     */
    protected GregorianCalendar fromTimestamp;
    protected GregorianCalendar toTimestamp;
    protected HashMap<Long, Long> mUsageSeriesModel;
    protected UsageListMode mListMode = UsageListMode.UID;
    /**
     * Number of bars the grid width is shared among when sizing bars: 24 hours, 7 or 31 days, or
     * 12 months depending on range.
     */
    protected int expectedSetSize = 24;
    /**
     * Largest bucket value seen since the last resetGraph, so the axis scale only grows while
     * panning adds older data.
     */
    protected long mGraphMaxValue = 0L;
    /**
     * Earliest timestamp already requested for the current series; Long.MAX_VALUE means nothing is
     * loaded, so the next updateGraph fetches the whole window.
     */
    protected long graphHorizon = Long.MAX_VALUE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_usage);
        setToolbarView(R.id.toolbar);
        mUsageListContainer = (ViewGroup) findViewById(R.id.usageListContainer);
        mNoDataMessage = (TextView) findViewById(R.id.noDataYet);
        mUsageContent = (LinearLayout) findViewById(R.id.usageContent);

        dbh = new UsageDatabaseClient(this);

        // Menu items map to window types and any unmatched item id falls to PLAN; ALL has no menu
        // entry here.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.dailyRange:
                        setDataInterval(DataRange.DAY); break;
                    case R.id.weeklyRange:
                        setDataInterval(DataRange.WEEK); break;
                    case R.id.monthlyRange:
                        setDataInterval(DataRange.MONTH); break;
                    case R.id.yearlyRange:
                        setDataInterval(DataRange.YEAR); break;
                    default:
                        setDataInterval(DataRange.PLAN); break;
                }

                return true;
            }
        }

        );
        mToolbar.inflateMenu(R.menu.menu_data_usage);

        mUsageList = (NonScrollingListView) findViewById(R.id.dataUsageList);
        // Tapping a row toggles its app name between one line and unlimited lines so long names
        // can be read in full; rows without an appName view are ignored.
        mUsageList.setOnItemClickListener(new NonScrollingListView.OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view) {
                TextView name = (TextView) view.findViewById(R.id.appName);
                if (name != null) {
                    if (name.getMaxLines() > 1) {
                        name.setMaxLines(1);
                    } else {
                        name.setMaxLines(Integer.MAX_VALUE);
                    }

                    mUsageList.invalidate();
                }
            }
        });

        mUsageModeApp = (ToggleButton) findViewById(R.id.usageModeApp);
        mUsageModeNtw = (ToggleButton) findViewById(R.id.usageModeNtw);
        View.OnClickListener toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.usageModeApp:
                        mListMode = UsageListMode.UID; break;
                    case R.id.usageModeNtw:
                        mListMode = UsageListMode.NETWORK; break;
                    default:
                        mListMode = UsageListMode.UID; break;
                }

                // A ToggleButton flips itself on click, so both states are set again from
                // mListMode; this keeps exactly one button checked even when the already checked
                // button is tapped.
                mUsageModeApp.setChecked(mListMode == UsageListMode.UID);
                mUsageModeNtw.setChecked(mListMode == UsageListMode.NETWORK);
                updateList();
            }
        };

        // Checks the app button to match the default UID mode, before any click listener is
        // attached.
        mUsageModeApp.toggle();
        mUsageModeApp.setOnClickListener(toggleListener);
        mUsageModeNtw.setOnClickListener(toggleListener);

        mUsageGraph = (XYPlotPanX) findViewById(R.id.dataUsageGraph);

        mUsageSeriesFormatter = new BarFormatter(getResources().getColor(R.color.rich_blue), getResources().getColor(R.color.rich_blue));
        mUsageSeriesWifiFormatter = new BarFormatter(getResources().getColor(R.color.rich_blue), getResources().getColor(R.color.rich_blue));
        // The graph must be found and set up before setDataInterval runs, because that method
        // changes its snapping and domain step.
        initGraph(mUsageGraph);

        // Both paths end in setDataInterval, which starts the graph and list loads for the window.
        if (!loadSavedState(savedInstanceState)) {
            setDataInterval(range);
        }

        // With no recorded usage, a message replaces the list container; the graph load started
        // above still runs.
        if (!hasData()) {
            mNoDataMessage.setVisibility(View.VISIBLE);
            mUsageListContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when a saved bundle was present and the screen was rebuilt from it, and false
     * to tell onCreate to start with the default range; a bundle without the range key keeps the
     * current value of range.
     */
    protected boolean loadSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return false;
        } else {
            // Only the range survives recreation; the other EXTRA_STATE keys are not read here.
            // The range is loaded here, so onCreate does not load it a second time.
            range = DataRange.valueOf(savedInstanceState.getString(EXTRA_STATE_RANGE, range.toString()));
            setDataInterval(range);

            return true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_STATE_RANGE, range.toString());
    }

    protected boolean hasData() {
        return dbh.hasData();
    }

    /**
     * Intermediate pan positions are ignored; data is only reloaded once the pan ends.
     */
    @Override
    public void onPan(Number xMin, Number xMax) {

    }

    @Override
    public void onPanFinished(Number xMin, Number xMax) {
        // A pan that ends at the same start as the current window changes nothing and starts no
        // load.
        if (xMin.longValue() != fromTimestamp.getTimeInMillis()) {
            fromTimestamp = new GregorianCalendar();
            fromTimestamp.setTimeInMillis(xMin.longValue());
            toTimestamp = new GregorianCalendar();
            toTimestamp.setTimeInMillis(xMax.longValue());

            // Panning back one week past the loaded start fetches only that week; panning forward
            // again into loaded buckets fetches nothing.
            if (xMin.longValue() < graphHorizon) {
                updateGraph();
            }

            updateList();
        }
    }

    @Override
    public void onPanCancelled() {

    }

    /**
     * One-time initalization of the Data Usage graph
     * @param plot graph to initialize
     */
    protected void initGraph(XYPlotPanX plot) {
        // Null paints leave the plot and grid backgrounds, borders, vertical grid lines and origin
        // lines undrawn.
        plot.setBackgroundPaint(null);
        plot.setBorderPaint(null);
        plot.setRangeValueFormat(new DataUsageAxisFormat(this));
        plot.setTicksPerDomainLabel(1);
        // Domain labels start 50dp apart until setDataInterval switches some ranges to fixed time
        // steps, and the range axis starts with four subdivisions until onGraphResults sets a byte
        // step.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_PIXELS, Presentation.dpToPx(this, 50));
        plot.setRangeStep(XYStepMode.SUBDIVIDE, 4);

        XYGraphWidget graphWidget = plot.getGraphWidget();
        graphWidget.setBackgroundPaint(null);
        graphWidget.setBorderPaint(null);
        graphWidget.setGridBackgroundPaint(null);
        graphWidget.setDomainGridLinePaint(null);
        graphWidget.setDomainOriginLinePaint(null);
        graphWidget.setRangeOriginLinePaint(null);
        graphWidget.setPaddingLeft(0f);
        graphWidget.setMarginLeft(0f);

        // With one series the legend is removed; the axis labels are anchored to the bottom middle
        // and the right middle.
        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.getDomainLabelWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.BOTTOM_MIDDLE);
        plot.getRangeLabelWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_RIGHT, 0, YLayoutStyle.ABSOLUTE_FROM_CENTER, AnchorPosition.RIGHT_MIDDLE);
        plot.getRangeLabelWidget().setPaddingRight(Presentation.dpToPx(this, 5));
        // Registers this activity for onPan, onPanFinished and onPanCancelled.
        plot.setPanListener(this);
    }

    protected void showProgressDialog() {
        if (mProgressDialog == null) {
            // Indeterminate and not cancelable by the user, so it stays until hideProgressDialog
            // runs from onGraphResults; the null check keeps overlapping loads from stacking
            // dialogs.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.usage_loading), true, false);
        }
    }

    protected void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // The dialog is dismissed and the reference dropped, so the next load builds a new one.
            // showProgressDialog makes at most one while the reference is set.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Removes currently displayed points
     */
    protected void resetGraph() {
        if (mUsageGraph != null) {
            // Limits panning to the current window end, so this must run after toTimestamp has
            // been set.
            mUsageGraph.setDomainPanUpperLimit(toTimestamp.getTimeInMillis());
            mUsageGraph.removeSeries(mUsageSeries);
            mUsageGraph.getGraphWidget().refreshLayout();

            // Clearing the series, horizon and maximum together means the next result builds a
            // fresh series and a fresh axis scale.
            mUsageSeries = null;
            graphHorizon = Long.MAX_VALUE;
            mGraphMaxValue = 0L;
        }
    }

    protected void updateGraph() {
        // Only the part older than graphHorizon is fetched, because newer data is already in the
        // series. graphHorizon then moves back to the new start, so panning forward again fetches
        // nothing. The task reads its end as exclusive, so the range's inclusive end (23:59:59 of
        // its last day) goes a second further to keep the last bucket.
        loadMoreData(fromTimestamp.getTimeInMillis(), Math.min(graphHorizon, toTimestamp.getTimeInMillis() + 1000), interval);
        graphHorizon = Math.min(graphHorizon, fromTimestamp.getTimeInMillis());
    }

    /**
     * Loads graph data for the given time range in the background
     */
    protected void loadMoreData(long fromTs, long toTs, long interval) {
        // Each call starts a new task, and earlier tasks are not cancelled; every result is
        // handled in onGraphResults as it arrives.
        GetUsageGraphDataTask task = new GetUsageGraphDataTask(getApplicationContext());
        task.setListener(this);
        task.setTimeRange(fromTs, toTs, interval);

        // Shown before execute and dismissed by onGraphResults; list loads never show it.
        showProgressDialog();
        task.execute();
    }

    /**
     * Receives timestamp keys mapped to usage values for the requested range from
     * GetUsageGraphDataTask.
     */
    public void onGraphResults(LinkedHashMap<Long, Long> data) {
        // The dialog is dismissed before the empty check, so a null or empty result still clears
        // it; in that case the growing 0 to 1 MiB range remains the scale.
        hideProgressDialog();
        mUsageGraph.setRangeBoundaries(0, 1024 * 1024, BoundaryMode.GROW);

        if (data == null || data.size() == 0)
            return;

        // The series is created once per window, and later results are passed to putAll on the
        // same instance.
        if (mUsageSeries == null) {
            mUsageSeries = new XYLinkedSeries("");
            mUsageGraph.addSeries(mUsageSeries, mUsageSeriesFormatter);
        }

        mUsageSeries.putAll(data);

        BarRenderer barRenderer = (BarRenderer) mUsageGraph.getRenderer(BarRenderer.class);
        barRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH);

        /*
        Problem: Expected number of points is known, but BarRenderer width is expected in pixels
        while expected max number of points is dynamic
        Solution: just "make-it-work" by estimating the X without padding
        since amount of padding cannot be determined without gridWidth, we use XY renderer padding to determin that
        from this, we can substract to get padding per bar, but we have to substract more space for gaps between bars
        then we return it back to zero by adding padding
         */
        XYGraphWidget graphWidget = mUsageGraph.getGraphWidget();
        RectF gridRect = graphWidget.getGridRect();
        float gridWidth = Presentation.dpToPx(this, 350);
        if (gridRect != null) {
            gridWidth = gridRect.width();
        }

        // Example: a 700 px grid at 2 px per dp with 24 bars gives (700 - 24 * 4) / 24, about 25.2
        // px per bar; before the first layout gridRect is null and 350dp is assumed.
        barRenderer.setBarWidth((gridWidth - ((expectedSetSize) * Presentation.dpToPx(this, 2))) / (expectedSetSize));
        //Timestamps are added as domain values
        //NumberFormat is used for rendering, not for building the model

        mGraphMaxValue = Math.max(mGraphMaxValue, Collections.max(data.values()));
        long step = getStepSize(mGraphMaxValue, 4);
        // The label unit exponent is the whole number of 1024 steps in the running maximum, which
        // is floored at 1024; read as a base-1024 logarithm, 5,000,000 bytes gives 2.
        DataUsageAxisFormat formatter = new DataUsageAxisFormat(this, (int) Math.floor(MathUtils.logBase(1024, Math.max(mGraphMaxValue, 1024))));
        mUsageGraph.setDomainValueFormat(new TimeAxisFormat(range));
        mUsageGraph.setRangeStep(XYStepMode.INCREMENT_BY_VAL, step);
        // The fixed top comes from MathUtils.getMax over five steps, 1024 and the running maximum;
        // the same value, formatted, is given to setRangeAxisPosition below as the widest label.
        mUsageGraph.setRangeBoundaries(0, MathUtils.getMax(step * 5, 1024, mGraphMaxValue), BoundaryMode.FIXED);
        mUsageGraph.setRangeValueFormat(formatter);
        // The domain is pinned to the current window bounds after every result.
        mUsageGraph.setDomainBoundaries(fromTimestamp.getTimeInMillis(), toTimestamp.getTimeInMillis(), BoundaryMode.FIXED);

        graphWidget.setRangeAxisPosition(true, false, 0, formatter.format(MathUtils.getMax(step * 5, 1024, mGraphMaxValue)));

        graphWidget.setGridPaddingLeft(Presentation.dpToPx(this, 20));
        graphWidget.refreshLayout();

        mUsageGraph.getRangeLabelWidget().setMarginRight(Presentation.dpToPx(this, 5));
        mUsageGraph.getRangeLabelWidget().setPaddingRight(Presentation.dpToPx(this, 5));
        mUsageGraph.getRangeLabelWidget().refreshLayout();

        mUsageGraph.redraw();
    }

    /**
     * Calculates step size for Y axis
     *
     * @param maxValue maximum point of the Y axis
     * @param stepCount number of steps
     * @return step size, at least 1024
     */
    protected long getStepSize(long maxValue, int stepCount) {
        // Splits the step into a power of 1024 and a remainder, then rounds the remainder to one
        // significant decimal digit, which can round up to 10. Example, reading logBase as a
        // base-1024 logarithm: a maximum of 5,000,000 over 4 steps gives 1,250,000; dividing by
        // 1024^2 leaves 1.19, which rounds to 1, so the step is 1,048,576 and five steps reach 5
        // MiB, above the maximum.
        double stepSize = ((double) maxValue) / (double) stepCount;

        //Shift size to proper exponents
        int binaryDigits = (int) Math.floor(MathUtils.logBase(1024, stepSize));
        double decimalPart = stepSize / Math.pow(1024, binaryDigits);
        int decimalDigits = (int) Math.floor(Math.log10(decimalPart));
        int decimalMultiplier = (int) Math.round(decimalPart / Math.pow(10, decimalDigits));

        // Steps below 1024 are raised to 1024; for example, a 500-byte step becomes 1024.
        return Math.max((long) decimalMultiplier * (long) Math.pow(10, decimalDigits) * (long) Math.pow(1024, binaryDigits), 1024);
    }

    protected void setDataInterval(DataRange rangeType) {
        range = rangeType;

        switch (rangeType) {
            case DAY:
                // The window is today only, with hourly buckets, a label every four hours and bars
                // snapped to intervals.
                fromTimestamp = new GregorianCalendar();
                toTimestamp = (GregorianCalendar) fromTimestamp.clone();

                //Hour
                interval = Presentation.INTERVAL_HOUR;
                expectedSetSize = 24;
                mUsageGraph.setSnapToInterval(true);
                mUsageGraph.setDomainStep(XYStepMode.INCREMENT_BY_VAL, interval * 4);
                break;
            case MONTH:
                fromTimestamp = new GregorianCalendar();
                // Starts on the first of this month; adding a month and then subtracting a day
                // lands on the month's last day, for example the 30th in a 30-day month.
                fromTimestamp.set(GregorianCalendar.DAY_OF_MONTH, 1);
                toTimestamp = (GregorianCalendar) fromTimestamp.clone();

                //Let Calendar do the hard work with days
                toTimestamp.add(GregorianCalendar.MONTH, 1);
                toTimestamp.add(GregorianCalendar.DAY_OF_MONTH, -1);

                //Day
                interval = Presentation.INTERVAL_DAY;
                expectedSetSize = 31;
                mUsageGraph.setSnapToInterval(false);
                mUsageGraph.setDomainStep(XYStepMode.INCREMENT_BY_VAL, interval * 5);
                break;
            case YEAR:
                fromTimestamp = new GregorianCalendar();
                // Runs from the first to the last day of this year, bucketed by INTERVAL_MONTH
                // with 12 bars expected.
                fromTimestamp.set(GregorianCalendar.DAY_OF_YEAR, 1);
                toTimestamp = (GregorianCalendar) fromTimestamp.clone();
                toTimestamp.set(GregorianCalendar.MONTH, 11);
                toTimestamp.set(GregorianCalendar.DAY_OF_MONTH, 31);

                //30 days
                interval = Presentation.INTERVAL_MONTH;
                expectedSetSize = 12;
                mUsageGraph.setSnapToInterval(false);
                mUsageGraph.setDomainStep(XYStepMode.INCREMENT_BY_PIXELS, Presentation.dpToPx(this, 50));
                break;
            case WEEK:
                fromTimestamp = new GregorianCalendar();
                // Moves to the locale's first weekday of the current week; adding one week and
                // subtracting a day gives the sixth day after it.
                fromTimestamp.set(GregorianCalendar.DAY_OF_WEEK, fromTimestamp.getFirstDayOfWeek());
                toTimestamp = (GregorianCalendar) fromTimestamp.clone();

                //Let Calendar do the hard work with days
                toTimestamp.add(GregorianCalendar.WEEK_OF_YEAR, 1);
                toTimestamp.add(GregorianCalendar.DAY_OF_MONTH, -1);

                //Day
                interval = Presentation.INTERVAL_DAY;
                expectedSetSize = 7;
                mUsageGraph.setSnapToInterval(true);
                mUsageGraph.setDomainStep(XYStepMode.INCREMENT_BY_VAL, interval);
                break;
            default:
                // PLAN and ALL both use the current data plan's start and end dates with daily
                // buckets.
                DataPlan dp = new DataPlan(getApplicationContext());
                fromTimestamp = dp.getCurrentDataPlanStartDate();
                toTimestamp = dp.getCurrentDataPlanEndDate();

                //Day
                interval = Presentation.INTERVAL_DAY;
                expectedSetSize = 31;
                mUsageGraph.setSnapToInterval(false);
                mUsageGraph.setDomainStep(XYStepMode.INCREMENT_BY_PIXELS, Presentation.dpToPx(this, 50));
                break;
        }

        // The window runs from 00:00:01 on its first day to 23:59:59 on its last, whichever case
        // set the days.
        fromTimestamp.set(GregorianCalendar.HOUR_OF_DAY, 0);
        fromTimestamp.set(GregorianCalendar.MINUTE, 0);
        fromTimestamp.set(GregorianCalendar.SECOND, 1);

        toTimestamp.set(GregorianCalendar.HOUR_OF_DAY, 23);
        toTimestamp.set(GregorianCalendar.MINUTE, 59);
        toTimestamp.set(GregorianCalendar.SECOND, 59);

        // resetGraph must run first: it reads the new toTimestamp for the pan limit and resets
        // graphHorizon, so updateGraph then fetches the whole new window.
        resetGraph();
        updateGraph();
        updateList();
    }

	
	/**
     * Populates the usage list
     *
     */
    protected void updateList() {
        // No progress dialog is shown; results arrive in onListResults. This runs after range
        // changes, after pans that end at a new start and after list mode toggles.
        GetUsageListDataTask task = new GetUsageListDataTask(getApplicationContext());
        task.setListener(this);
        task.setTimeRange(fromTimestamp.getTimeInMillis(), toTimestamp.getTimeInMillis());
        task.setListMode(mListMode);

        task.execute();
    }

    public void onListResults(ResultList results) {
        // INTERVAL results use the app list builder, and a mode with no case leaves the list
        // unchanged.
        switch (mListMode) {
            case UID:
                setListDataApp(results); break;
            case NETWORK:
                setListDataNetwork(results); break;
            case INTERVAL:
                setListDataApp(results); break;
        }
    }

    protected void setListDataApp(ArrayList<ResultHandler> results) {
        PackageManager pm = getPackageManager();
        // A fresh adapter is set before the empty check, so an empty result clears the list.
        AppUsageListAdapter ad = new AppUsageListAdapter(this, R.layout.usage_list_item_app);
        mUsageList.setAdapter(ad);

        if (results == null || results.size() == 0)
            return;

        // maxBytes becomes the full-width bar for every row and also sets the shared display unit
        // below.
        long maxBytes = 0, totalBytes = 0, totalMeasuredBytes = 0;
        for (ResultHandler result : results) {
            long bytes = result.getLong(Database.COL_USAGE_TOTAL);

            //The total pseudo UID carries the total measured usage, the mobile one is excluded from the maximum
            if (result.getInt(Database.COL_USAGE_UID) == UsageSnapshot.TOTAL_PSEUDO_UID) {
                totalMeasuredBytes = bytes;
            } else if (!(result.getInt(Database.COL_USAGE_UID) == UsageSnapshot.TOTAL_MOBILE_PSEUDO_UID || result.getInt(Database.COL_USAGE_UID) == UsageSnapshot.TOTAL_PSEUDO_UID)) {
                maxBytes = Math.max(maxBytes, bytes);
            }
        }

        // All rows share one unit taken from the largest row; for example, a largest row of 300
        // MiB gives exponent 2, so every row is shown in MiB.
        int logBase = (int) Math.floor(MathUtils.logBase(1024, maxBytes));
        String[] packages;
        String name;
        Drawable icon;

        for (ResultHandler result : results) {
            packages = pm.getPackagesForUid(result.getInt(Database.COL_USAGE_UID));
            Long bytes = result.getLong(Database.COL_USAGE_TOTAL);

            // getPackagesForUid gives null for UIDs with no installed package, and that includes
            // the two pseudo UID rows, so they never show as list items.
            if (packages == null) {
                continue; //UID may have been removed
            }

            // Example: with a largest row of 200 MiB, rows under about 205 KiB fall below 0.001
            // and are skipped; their bytes are then left out of totalBytes, so they end up in the
            // other-applications row.
            Double share = ((double) bytes / (double) maxBytes);
            if (share < 0.001) {
                continue; //Skip items with less than 0.1% of the largest usage
            }

            // Missing icons and empty names fall back to a generic icon and the
            // unknown-application label.
            name = AppInfoProvider.getAppNameForUid(this, result.getInt(Database.COL_USAGE_UID));
            icon = AppInfoProvider.getIconForUid(this, result.getInt(Database.COL_USAGE_UID));
            if (icon == null) {
                icon = ContextCompat.getDrawable(this, R.drawable.ic_android_black_48dp);
            }
            if (name == null || name.equals("")) {
                name = getString(R.string.usage_unknownApplicationName);
            }

            // Values above one unit are shown with no decimals and smaller ones with one, for
            // example 5 MiB versus 0.5 MiB when the unit is MiB.
            UsageItem item = new UsageItem(name, Presentation.getHumanReadableDataVolume(bytes, (bytes > Math.pow(1024, logBase)) ? 0 : 1, logBase), share, icon);
            // A row is marked privileged only when its UID's packages include this app's own
            // package and NetworkInfoProvider.isInO2Network returns true.
            if (Arrays.asList(packages).contains(getApplicationContext().getPackageName())) {
                if (NetworkInfoProvider.isInO2Network(this)) { //Only trust value if we are within O2's network
                    item.setPrivileged(true);
                }
            }

            ad.add(item);
            totalBytes += bytes;
        }

        // Other applications gets the measured total minus the rows shown, floored at zero, with
        // its bar share capped at 1; for example, 500 MiB measured and 420 MiB listed leaves an 80
        // MiB row.
        totalMeasuredBytes = Math.max(totalMeasuredBytes - totalBytes, 0);
        Double share = Math.min(1, (double) totalMeasuredBytes / (double) maxBytes);
        if (totalMeasuredBytes > 0) {
            ad.add(new UsageItem(getString(R.string.usage_otherApplications), Presentation.getHumanReadableDataVolume(totalMeasuredBytes, 1), share, ContextCompat.getDrawable(this, R.drawable.ic_android_black_48dp)));
        }

        ad.notifyDataSetChanged();

    }

    protected void setListDataNetwork(ArrayList<ResultHandler> results) {
        // Percentages are floored to whole numbers, so a 33.7% share prints as 33%.
        NumberFormat valFormat = NumberFormat.getInstance();
        valFormat.setMaximumFractionDigits(0);
        valFormat.setRoundingMode(RoundingMode.FLOOR);
        NetworkUsageListAdapter ad = new NetworkUsageListAdapter(this, R.layout.usage_list_item_network);
        mUsageList.setAdapter(ad);

        if (results == null || results.size() == 0)
            return;

        // The totals include every row, also those later skipped for a missing type or subtype, so
        // the shown percentages can add up to less than 100.
        long maxBytes = 0, totalBytes = 0;
        for (ResultHandler result : results) {
            long bytes = result.getLong(Database.COL_USAGE_TOTAL);
            totalBytes += bytes;
            maxBytes = Math.max(maxBytes, bytes);
        }

        String name, type, subtype, description;
        Drawable icon;

        for (ResultHandler result : results) {
            type = result.getString(Database.COL_USAGE_NTW_TYPE);
            subtype = result.getString(Database.COL_USAGE_NTW_SUBTYPE);
            name = result.getString(Database.COL_USAGE_NTW_NAME);
            Long bytes = result.getLong(Database.COL_USAGE_TOTAL);

            // value is the share of all bytes and is printed as the percentage; share is relative
            // to the largest row and sizes the bar.
            Double value = ((double) bytes / (double) totalBytes);
            Double share = ((double) bytes / (double) maxBytes);
            // Until a type case overrides them, the icon is the generic network icon and the
            // description is the raw type; WIFI rows change only the icon and keep the stored
            // name.
            icon = ContextCompat.getDrawable(this, R.drawable.ic_settings_ethernet_black_48dp); //Default icon
            description = type;

            if (type == null || subtype == null || bytes == null) //If any of required values are missing, skip
                continue;

            switch (type) {
                case NetworkInfoProvider.NETWORK_TYPE_WIFI:
                    icon = ContextCompat.getDrawable(this, R.drawable.ic_wifi_black_48dp);
                    break;
                case NetworkInfoProvider.NETWORK_TYPE_MOBILE:
                    icon = ContextCompat.getDrawable(this, R.drawable.ic_stay_primary_portrait_black_48dp);
                    // Mobile rows are named by subtype plus its generation, and the description is
                    // a carrier name looked up from the stored network name.
                    name = subtype + " (" + NetworkInfoProvider.getMobileNetworkGeneration(subtype) + ")";
                    description = NetworkInfoProvider.getCarrierName(result.getString(Database.COL_USAGE_NTW_NAME));
                    break;
                case NetworkInfoProvider.NETWORK_TYPE_UNKNOWN:
                    // Unknown networks get a localized name and no description; types that match
                    // no case keep the defaults.
                    name = getString(R.string.usage_ntwUnknown);
                    description = "";
                    break;
            }
            ad.add(new UsageItem(name, valFormat.format(value * 100) + "%", share, description, icon));
        }

        ad.notifyDataSetChanged();
    }

    /**
     * Available range types for data visualization
     */
    public static enum DataRange {
        /**
         * The toolbar menu selects PLAN, WEEK, MONTH, YEAR or DAY; ALL has no menu entry in this
         * class and, like PLAN, takes the data plan branch of setDataInterval.
         */
        PLAN,
        WEEK,
        MONTH,
        YEAR,
        DAY,
        ALL
    }
}
