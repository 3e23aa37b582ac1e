/*
 * Drives DashboardActivity under Robolectric. Each test starts from Phone's ready SIM, connected
 * Wi-Fi, granted permissions and accepted terms. The helpers open the dashboard and wait for its
 * router call, draw frames so the drawer's slide finishes, switch the connection and store speed
 * tests. The first test, with the Stubs servers running, checks figures, cards, buttons, drawer
 * navigation and connection changes. The second, with no servers, checks the cards with no tests,
 * no router and a denied permission.
 */
package cz.o2.mujsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.Stubs;
import cz.o2.mujsignal.connector.huawei.HuaweiApiCall;
import cz.o2.mujsignal.connector.huawei.exception.HostUnreachableException;
import cz.o2.mujsignal.connector.huawei.v1.HuaweiAPIv1Client;
import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.database.SpeedTestDatabaseClient;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.speedtest.SpeedTestResult;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;
import cz.o2.mujsignal.views.IndicatorTextView;

/** Job 2: the dashboard's figures, cards and drawer. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    Stubs stubs;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        LegalUtils.setTermsAccepted(Phone.app());
    }

    @After
    public void tearDown() {
        // Only the first test starts the stubs, so in the second test this field stays null.
        if (stubs != null) stubs.close();
    }

    /** Lets the drawer slide: time passes and the window draws its frames. */
    static void frames(DashboardActivity dashboard) {
        // Drawing into a 1x1 bitmap is enough to push the window's frames. The 60 steps of 16 ms
        // let about 960 ms of main-thread time pass.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            Phone.idle(16);
            dashboard.getWindow().getDecorView().draw(canvas);
        }
    }

    static ActivityController<DashboardActivity> open() throws Exception {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        routerAnswered(controller.get());
        return controller;
    }

    /** The router call runs in the background; its result comes back to the main thread. */
    static void routerAnswered(DashboardActivity dashboard) throws Exception {
        // The wait ends once the router manager's mConnector field is null. Phone.waitFor stops
        // after 10000 ms without failing, then idles one more second.
        Phone.waitFor(() -> ReflectionHelpers.getField(dashboard.mHuaManager, "mConnector") == null, 10000);
    }

    /** The phone changes its connection while the dashboard shows. */
    static void connectionChanges(DashboardActivity dashboard, boolean toWifi) throws Exception {
        Phone.wifi(toWifi);
        // Phone.wifi only changes what the shadowed managers report, so the broadcast is sent to
        // tell the dashboard of the change.
        Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        routerAnswered(dashboard);
        frames(dashboard);
    }

    static void storeSpeedTest(float averageDl) {
        SpeedTestResult test = new SpeedTestResult(Phone.app());
        // Only the download average is set. The first test stores 1000 and 3000 and expects the
        // dashboard to show 2000.
        test.setAverageSpeedDl(averageDl);
        new SpeedTestDatabaseClient(Phone.app()).saveSpeedTest(test);
    }

    static String text(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    static View navigationButton(DashboardActivity dashboard) {
        Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
        // The navigation icon is found as the first ImageButton child of the toolbar rather than
        // by id. A toolbar without one fails the test.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation icon");
    }

    @Test
    public void showsTheFiguresOfThisNetworkAndOpensEachScreen() throws Exception {
        stubs = Stubs.startAll();
        storeSpeedTest(1000f);
        storeSpeedTest(3000f);
        // A usage bucket under the total pseudo-uid with byte counts 1500 and 2500 on the Wi-Fi
        // network, which the dashboard is expected to show as their sum, 4000.
        new UsageDatabaseClient(Phone.app()).saveUsageBucket(UsageSnapshot.TOTAL_PSEUDO_UID,
                System.currentTimeMillis(), 1500, 2500, Phone.WIFI_NAME, "WIFI", "");

        ActivityController<DashboardActivity> controller = open();
        DashboardActivity dashboard = controller.get();

        // Phone.simReady names the network "O2 - CZ"; only the first two characters of the
        // displayed name are compared.
        assertEquals("O2", text(dashboard, R.id.carrierName).substring(0, 2));
        // The two stored averages, 1000 and 3000, give 2000, formatted by Presentation with one
        // decimal.
        assertEquals(Presentation.getHumanReadableSpeedNumber(2000.0, 1), text(dashboard, R.id.speedAverageNumber));
        assertEquals(Presentation.getHumanReadableDataVolumeNumber(4000L, 2), text(dashboard, R.id.dataUsageNumber));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.cardWifiInfo).getVisibility());
        assertEquals(Phone.WIFI_NAME, text(dashboard, R.id.wifiNetworkName));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.cardModemInfo).getVisibility());
        assertEquals("Huawei " + Stubs.ROUTER_NAME, text(dashboard, R.id.modemName));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.wifiIndicator).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.cardPermissionsMissing).getVisibility());

        // resuming armed both background alarms
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // the cards' buttons
        dashboard.findViewById(R.id.initSpeedTest).performClick();
        Intent speedTest = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SpeedTestActivity.class.getName(), speedTest.getComponent().getClassName());
        // The card's button passes StartImmediately as true; the drawer's speed-test entry below
        // is checked to pass false.
        assertTrue(speedTest.getBooleanExtra("StartImmediately", false));
        dashboard.findViewById(R.id.showSpeedTestHistory).performClick();
        assertEquals(SpeedTestHistoryActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.showUsage).performClick();
        assertEquals(DataUsageActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // the drawer: the menu icon opens it, Back closes it first, its items open their screens
        DrawerLayout drawer = (DrawerLayout) dashboard.findViewById(R.id.drawerLayout);
        ListView navigation = (ListView) dashboard.findViewById(R.id.navigationList);
        // Index 0 is never used, since the loop starts at 1; positions 1 to 3 must open these
        // three screens in this order.
        Class<?>[] screens = { null, SpeedTestActivity.class, DataUsageActivity.class, SettingsActivity.class };
        for (int position = 1; position < screens.length; position++) {
            navigationButton(dashboard).performClick();
            frames(dashboard);
            assertTrue(drawer.isDrawerOpen(Gravity.START));
            // Each pass opens the drawer with the icon and waits for the slide, then clicks the
            // row and waits again. The drawer must be hidden before the started activity is read.
            navigation.performItemClick(navigation.getChildAt(position), position, position);
            frames(dashboard);
            assertFalse(drawer.isDrawerVisible(Gravity.START));
            Intent opened = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(screens[position].getName(), opened.getComponent().getClassName());
            assertFalse(opened.getBooleanExtra("StartImmediately", false));
        }
        navigationButton(dashboard).performClick();
        frames(dashboard);
        // With the drawer open, Back has to close the drawer and leave the dashboard running, as
        // the two asserts check.
        dashboard.onBackPressed();
        frames(dashboard);
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        assertFalse(dashboard.isFinishing());

        // after a pause the phone-state callbacks still reach the indicators
        controller.pause().resume();
        TelephonyManager tm = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The UMTS network type is set first, then a ServiceState is pushed to the listeners
        // registered again on resume. The UMTS indicator is then expected in full blue.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        shadowOf(tm).setServiceState(new ServiceState());
        IndicatorTextView umts = (IndicatorTextView) dashboard.findViewById(R.id.umtsIndicator);
        assertEquals(dashboard.getResources().getColor(R.color.full_blue), umts.getCurrentTextColor());

        // the Wi-Fi card's button turns Wi-Fi off
        dashboard.findViewById(R.id.wifiDisconnect).performClick();
        // The shadowed WifiManager reports Wi-Fi disabled, so the button's click reached it.
        assertFalse(((android.net.wifi.WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        // the router's card goes with Wi-Fi and comes back with it
        connectionChanges(dashboard, false);
        assertEquals(View.GONE, dashboard.findViewById(R.id.cardModemInfo).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.cardWifiInfo).getVisibility());
        ((TextView) dashboard.findViewById(R.id.modemName)).setText("");
        connectionChanges(dashboard, true);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.cardModemInfo).getVisibility());
        assertEquals("Huawei " + Stubs.ROUTER_NAME, text(dashboard, R.id.modemName));
    }

    @Test
    public void withNoTestsNoRouterAndAMissingPermissionTheCardsSaySo() throws Exception {
        DashboardActivity dashboard = open().get();
        // With no speed tests stored, the average reads "--". No stubs run here, so nothing
        // answers on port 80 and the router card stays hidden.
        assertEquals("--", text(dashboard, R.id.speedAverageNumber));
        assertEquals(View.GONE, dashboard.findViewById(R.id.cardModemInfo).getVisibility());
        // the router's call tells what failed
        HuaweiApiCall call = new HuaweiApiCall("getDeviceInfo");
        call.call(new HuaweiAPIv1Client(Phone.app(), InetAddress.getByName("127.0.0.1")));
        assertTrue(call.Error instanceof HostUnreachableException);

        // A new dashboard is built after the denial, so it shows the permissions card and hides
        // the speed average card.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        dashboard = open().get();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.cardPermissionsMissing).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.cardSpeedAverage).getVisibility());
        dashboard.findViewById(R.id.grantPermissions).performClick();
        Intent settings = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The grant button opens this app's details page in system settings, with "package:" and
        // the package name as its data.
        assertEquals("package:" + Phone.app().getPackageName(), settings.getDataString());
    }
}
