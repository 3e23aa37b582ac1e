/*
 * Takes a one-time reading of battery state from the sticky battery-changed broadcast. The
 * constructor copies level, scale, status, plug type and presence into final fields, and every
 * query answers from those values, so a fresh reading needs a new instance. The charging helpers
 * combine status with plug type: AC counts as high power, and USB or wireless as low power.
 */
package cz.o2.mujsignal.utils.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryStatus {

    /**
     * These thresholds are fractions on the same 0–1 scale that getLevel returns.
     */
    public static final float LEVEL_CRITICAL = 0.1f;
    public static final float LEVEL_LOW = 0.2f;
    public static final float LEVEL_MODERATE = 0.4f;
    public static final float LEVEL_HIGH = 0.9f;

    protected final int LEVEL;
    protected final int SCALE;

    protected final int STATUS;
    protected final int PLUGGED;
    protected final boolean PRESENT;

    public BatteryStatus(Context context) {

        // Registering a null receiver for this sticky action returns the last broadcast intent
        // without subscribing to later ones.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Missing extras default to -1, and presence defaults to true.
        this.LEVEL = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        this.SCALE = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        this.STATUS = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        this.PLUGGED = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        this.PRESENT = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);

    }

    public boolean isPresent() {
        return this.PRESENT;
    }

    public boolean isFull() {
        return (STATUS == BatteryManager.BATTERY_STATUS_FULL);
    }

    public boolean isFullOrCharging() {
        return (STATUS == BatteryManager.BATTERY_STATUS_FULL || STATUS == BatteryManager.BATTERY_STATUS_CHARGING);
    }

    public boolean isPlugged() {
        // The -1 default counts as not plugged.
        return (PLUGGED > 0);
    }

    public boolean isAcPlugged() {
        return (PLUGGED == BatteryManager.BATTERY_PLUGGED_AC);
    }

    public boolean isUsbPlugged() {
        return (PLUGGED == BatteryManager.BATTERY_PLUGGED_USB);
    }

    public boolean isWirelessPlugged() {
        return (PLUGGED == BatteryManager.BATTERY_PLUGGED_WIRELESS);
    }

    protected boolean isHighPowerPlugged() {
        return isAcPlugged();
    }

    protected boolean isLowPowerPlugged() {
        return (isUsbPlugged() || isWirelessPlugged());
    }

    /**
     * A full battery still counts as charging here, as long as AC is plugged in.
     */
    public boolean isHighPowerCharging() {
        return isFullOrCharging() && isHighPowerPlugged();
    }

    public boolean isLowPowerCharging() {
        return isFullOrCharging() && isLowPowerPlugged();
    }

    /**
     * 0.0 - battery is dead<br>
     * 1.0 - battery is full charged
     *
     * @return Battery normalized level
     */
    public float getLevel() {

        // Starts at full (1.0), so a reading without level or scale counts as a full battery. For
        // example, LEVEL 45 with SCALE 100 gives 0.45.
        float level = 1.0f;

        if (SCALE != -1 && LEVEL != -1) {

            try {
                level = LEVEL / (float) SCALE;
            }catch(Exception e) {
                // Do nothing
            }

        }

        return level;

    }


}
