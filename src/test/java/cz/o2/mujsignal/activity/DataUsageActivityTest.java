/*
 * Feeds per-uid traffic counters through ShadowUidTrafficStats and switches the phone between
 * Wi-Fi and mobile, so that each connectivity broadcast leads to a usage snapshot. It then opens
 * DataUsageActivity and checks its app list, network list, chart and range menu. Two apps are
 * installed before each test so their uids resolve to labels. The helpers must run in this order:
 * transfers are recorded, connectionChanges turns them into snapshots, open waits for loading to
 * end, and listShows waits for rows before rows reads them. The second test opens the screen with
 * nothing stored and checks the empty state and that the chosen range survives recreation.
 */
package cz.o2.mujsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.ShadowUidTrafficStats;
import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.chart.XYLinkedSeries;

/** Job 4: usage snapshots taken as connectivity changes, shown per app, per network and in time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class DataUsageActivityTest {

    /**
     * Uids of the two installed apps; traffic for any other uid, such as 0 below, is expected
     * under "Other applications".
     */
    static final int BROWSER = 10101, VIDEO = 10102;
    /**
     * One mebibyte; the screen shows 1024-based units, so 4 * MB reads "4 MB".
     */
    static final long MB = 1024 * 1024;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        LegalUtils.setTermsAccepted(Phone.app());
        install("com.example.browser", "Browser", BROWSER);
        install("com.example.video", "Video", VIDEO);
    }

    /**
     * Registers an app with the shadow package manager, with both the package and its uid set, so
     * a uid seen in traffic can be turned into a package and a label.
     */
    static void install(String name, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        // labels as apps style them
        info.applicationInfo.nonLocalizedLabel = new SpannedString(label);
        shadowOf(Phone.app().getPackageManager()).installPackage(info);
        // Maps the uid back to its package, which is the direction a uid-keyed usage record needs
        // to find its app.
        shadowOf(Phone.app().getPackageManager()).setPackagesForUid(uid, name);
    }

    /** The phone changes its connection: the app's receiver starts the collector. */
    static void connectionChanges(boolean toWifi) throws Exception {
        // The network is switched before the broadcast goes out. Idling the main looper delivers
        // the broadcast, and only after that can the services it started be run.
        Phone.wifi(toWifi);
        Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Phone.runStartedServices();
    }

    static DataUsageActivity open() throws Exception {
        DataUsageActivity activity = Robolectric.buildActivity(DataUsageActivity.class).setup().get();
        // The progress dialog field is cleared when loading ends, so polling it waits out the
        // load, up to the limit given.
        Phone.waitFor(() -> activity.mProgressDialog == null, 10000);
        return activity;
    }

    /** The list shows rows of the given kind (an app's or a network's). */
    static void listShows(DataUsageActivity activity, int nameId) throws Exception {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.dataUsageList);
        // Waiting for the first row to contain nameId also tells app rows from network rows, since
        // both modes fill the same dataUsageList.
        Phone.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(nameId) != null, 10000);
    }

    static List<String> rows(DataUsageActivity activity, int nameId) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.dataUsageList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each entry is the row's name plus its usageShare text, such as "Video 4 MB" in app
            // mode or "LTE (4G) 33%" in network mode.
            rows.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.usageShare)).getText());
        }
        return rows;
    }

    @Test
    public void showsTheSnapshotsPerAppPerNetworkAndInTime() throws Exception {
        // the counters since boot form the baseline
        ShadowUidTrafficStats.transfer(BROWSER, MB, false);
        ShadowUidTrafficStats.transfer(VIDEO, MB, false);
        // The first switch to Wi-Fi turns the 1 MB each app already had into the baseline, so it
        // appears in no total below.
        connectionChanges(true);
        // The last argument stays false while Wi-Fi is on and is true below while mobile is on.
        ShadowUidTrafficStats.transfer(BROWSER, 4 * MB, false);
        ShadowUidTrafficStats.transfer(VIDEO, 2 * MB, false);
        connectionChanges(false); // what came over Wi-Fi
        // Mobile period: Video 2 MB, plus 1 MB for uid 0, which has no installed package.
        ShadowUidTrafficStats.transfer(VIDEO, 2 * MB, true);
        ShadowUidTrafficStats.transfer(0, 1 * MB, true); // the system's own traffic
        connectionChanges(true); // what came over mobile data

        // Totals: Wi-Fi 4 + 2 = 6 MB, mobile 2 + 1 = 3 MB, 9 MB in all; per app, Video 2 + 2 = 4,
        // Browser 4 and uid 0 1.
        DataUsageActivity activity = open();
        // The loading dialog, the latest one shown, must have been dismissed and not merely
        // hidden.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        listShows(activity, R.id.appName);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.usageListContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noDataYet).getVisibility());
        // Video comes before Browser although both total 4 MB; uid 0's 1 MB is listed under the
        // "Other applications" label.
        assertEquals(java.util.Arrays.asList("Video 4 MB", "Browser 4 MB", "Other applications 1 MB"), rows(activity, R.id.appName));

        // a tap shows a row's whole name
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.dataUsageList);
        list.getChildAt(0).performClick();
        // A max-lines value of Integer.MAX_VALUE means the tapped name is no longer clipped.
        assertEquals(Integer.MAX_VALUE, ((TextView) list.getChildAt(0).findViewById(R.id.appName)).getMaxLines());

        chartCoversTheRange(activity);

        // Switching to network mode unchecks the app toggle, so the two buttons act as one choice.
        activity.findViewById(R.id.usageModeNtw).performClick();
        assertFalse(((ToggleButton) activity.findViewById(R.id.usageModeApp)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.usageModeNtw)).isChecked());
        listShows(activity, R.id.ntwName);
        // The shares are 3 of 9 MB and 6 of 9 MB; 66% rather than 67% shows that the share is cut
        // down, not rounded.
        assertEquals(java.util.Arrays.asList("LTE (4G) 33%", Phone.WIFI_NAME + " 66%"), rows(activity, R.id.ntwName));

        // a range from the toolbar's menu reloads the chart and list
        for (int item : new int[]{R.id.weeklyRange, R.id.monthlyRange, R.id.dailyRange}) {
            // performIdentifierAction runs the item as a menu tap would, and each reload is waited
            // out by the same dialog check before the chart is examined.
            activity.mToolbar.getMenu().performIdentifierAction(item, 0);
            Phone.waitFor(() -> activity.mProgressDialog == null, 10000);
            chartCoversTheRange(activity);
        }
        // The loop ends on the daily item, which leaves DAY selected.
        assertEquals(DataUsageActivity.DataRange.DAY, activity.range);
        // A day's chart holds 24 points.
        assertEquals(24, activity.mUsageSeries.size());
        // Network mode is kept across range changes, so the list still has its two network rows.
        assertEquals(2, list.getChildCount());

        // the dashboard's card shows the period's total
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The dashboard card shows all 9 MB, formatted by the same Presentation helper with
        // argument 2.
        assertEquals(Presentation.getHumanReadableDataVolumeNumber(9 * MB, 2), DashboardActivityTest.text(dashboard, R.id.dataUsageNumber));
    }

    /** The chart holds the range's buckets in order through its last, today's holding everything. */
    static void chartCoversTheRange(DataUsageActivity activity) {
        // Works for any range. X values must rise strictly, the Y values must sum to 9 MB, and all
        // of that must sit in a single bucket, since every snapshot here is taken at almost the
        // same moment.
        XYLinkedSeries series = activity.mUsageSeries;
        long sum = 0;
        int nonEmpty = 0;
        for (int i = 0; i < series.size(); i++) {
            sum += series.getY(i).longValue();
            if (series.getY(i).longValue() > 0) nonEmpty++;
            if (i > 0) assertTrue(series.getX(i).longValue() > series.getX(i - 1).longValue());
        }
        assertEquals(9 * MB, sum);
        assertEquals(1, nonEmpty);
        long last = series.getX(series.size() - 1).longValue();
        // The last bucket must start less than one interval before toTimestamp, so the chart
        // reaches the range's end.
        assertTrue(activity.toTimestamp.getTimeInMillis() - last < activity.interval);
    }

    @Test
    public void withNothingStoredTheScreenSaysSoAndKeepsItsRangeWhenTurned() throws Exception {
        // Nothing was transferred or snapshotted in this test, so the screen has nothing to list.
        DataUsageActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataYet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.usageListContainer).getVisibility());
        // The graph stays shown even while the list is replaced by the no-data message.
        assertTrue(activity.findViewById(R.id.dataUsageGraph).isShown());
        // the empty range's axis reads plain numbers
        assertEquals("0 kB", activity.mUsageGraph.getRangeValueFormat().format(0L));
        // 5 * 1024 bytes reads "5 kB", so the axis divides by 1024.
        assertEquals("5 kB", activity.mUsageGraph.getRangeValueFormat().format(5 * 1024L));

        // This builds a separate instance. recreate destroys and rebuilds it as a configuration
        // change does, and the week range chosen before must come back.
        ActivityController<DataUsageActivity> turned = Robolectric.buildActivity(DataUsageActivity.class).setup();
        turned.get().mToolbar.getMenu().performIdentifierAction(R.id.weeklyRange, 0);
        assertEquals(DataUsageActivity.DataRange.WEEK, turned.recreate().get().range);
    }
}
