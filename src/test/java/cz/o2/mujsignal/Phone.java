package cz.o2.mujsignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The phone the app runs on under Robolectric: a SIM ready on a carrier network, the manifest's
 * permissions granted as an installer grants them to a target-22 app, and the launcher that starts
 * the app's MAIN/LAUNCHER activity.
 */
public final class Phone {

    public static final String MCCMNC = "23002";
    public static final String IMSI = "230020000000001";
    public static final String ICCID = "8942002000000000001";
    public static final String IMEI = "356938035643809";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A SIM ready on its home network and every permission of the manifest granted. */
    public static void setUp() throws Exception {
        simReady(true);
        String[] permissions = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void simReady(boolean ready) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setSimOperator(MCCMNC);
        shadowOf(tm).setNetworkOperator(ready ? MCCMNC : "");
        shadowOf(tm).setNetworkOperatorName(ready ? "O2 - CZ" : "");
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setSimSerialNumber(ICCID);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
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
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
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
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
