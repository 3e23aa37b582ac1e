package cz.o2.mujsignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cz.o2.mujsignal.utils.database.Database;
import java.io.FileOutputStream;

/**
 * The phone the app runs on under Robolectric: a SIM ready on a carrier network, the manifest's
 * permissions granted as an installer grants them to a target-22 app, and the launcher that starts
 * the app's MAIN/LAUNCHER activity.
 */
public final class Phone {

    /**
     * The SIM operator and the network operator use the same code, so the phone is on its home
     * network.
     */
    public static final String MCCMNC = "23002";
    public static final String IMSI = "230020000000001";
    public static final String ICCID = "8942002000000000001";
    public static final String IMEI = "356938035643809";
    public static final String WIFI_NAME = "HomeWifi";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A SIM ready on its home network, Wi-Fi connected to a router at this machine's address, and
     * every permission of the manifest granted.
     */
    public static void setUp() throws Exception {
        // the app keeps one database for its process; each test is a new process
        Field database = Database.class.getDeclaredField("mInstance");
        // Clearing the private static instance makes the next use open the database afresh.
        database.setAccessible(true);
        database.set(null, null);
        simReady(true);
        wifi(true);
        battery(80, false);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // One registered LTE cell on the SIM's network, so code that reads all cell info finds a
        // serving cell.
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("230").setMnc("02").setCi(1234567).setTac(310).setPci(12).build())
                .build()));
        shadowOf(tm).setDataActivity(TelephonyManager.DATA_ACTIVITY_NONE);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are on, so whichever one the app asks for is available.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the broadcasts of the phone's own set-up are delivered before the test goes on
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Permissions are taken from the installed package's requested list, so a permission added
        // to the manifest is granted without changing this code.
        String[] permissions = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void simReady(boolean ready) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setSimOperator(MCCMNC);
        // Without a SIM only the network operator and its name go empty. The SIM's own identifiers
        // stay set.
        shadowOf(tm).setNetworkOperator(ready ? MCCMNC : "");
        shadowOf(tm).setNetworkOperatorName(ready ? "O2 - CZ" : "");
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setSimSerialNumber(ICCID);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    }

    /** A fix from the network provider, as the phone reports it to the listening app. */
    public static Location locate(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Stamped with the current wall time so the fix is as recent as a live one.
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        // Idling delivers the fix to listeners before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return location;
    }

    /**
     * Runs the services the app started, as the system would: an IntentService handles its
     * intent and ends, any other service is created and started and left running.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() throws Exception {
        List<Service> running = new ArrayList<>();
        // The queue is read until it is empty, so services started while handling an earlier one
        // are run by the same loop.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // The IntentService handles its intent on the test thread and is then destroyed.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                // startCommand(0, 1) passes no flags and start id 1. Returned services stay
                // created, so the caller can inspect or stop them.
                running.add(Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1).get());
            }
            // Idling after each service lets work it posted to the main thread run before the next
            // one starts.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return running;
    }

    /** Lets time pass on the main thread. */
    public static void idle(int millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets time pass on the main thread and, as much, for the app's background work, until the
     * condition holds or the time is up.
     */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The wall clock bounds the wait, not the looper's clock. Each round advances the looper
        // by 50 ms and sleeps 50 ms so background threads can post results, giving about 200
        // rounds for 10000 ms.
        for (long end = System.currentTimeMillis() + millis; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // One more second of looper time runs work posted right at the end. A timeout does not
        // throw; the caller's assertions report it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The sticky battery broadcast the system keeps: level in percent, charging or not. */
    public static void battery(int level, boolean charging) {
        // The broadcast is sticky, so a receiver registered later still gets it. A scale of 100
        // makes the level a percentage.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Wi-Fi connected (the active network, its gateway 127.0.0.1) or off, leaving mobile data. */
    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : mobile);

        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With no connection the SSID is the system's placeholder text.
        shadowOf(info).setSSID(connected ? WIFI_NAME : "<unknown ssid>");
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = connected ? 0x0100007f : 0; // 127.0.0.1, lowest byte first
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** Starts the activity the launcher resolves from the manifest, through its lifecycle. */
    public static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Runs the activity of an intent the app started through its lifecycle. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Idling lets work posted while starting run before the activity is returned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The activity the given one started last, run through its lifecycle, or null. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Draws the activity's window into a PNG. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The window is measured and laid out at exactly the screen size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the parent folders if needed. PNG is lossless, so the quality of 100 has no
        // effect.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
