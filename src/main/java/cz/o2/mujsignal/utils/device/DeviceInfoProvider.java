/*
 * Static readers of device and SIM identifiers from the TelephonyManager system service, plus a
 * factory for BatteryStatus. SIM-based values (operator code, serial, subscriber id) are read only
 * when the SIM state is READY, and are null otherwise. The device id and line number are read
 * without that check.
 */
package cz.o2.mujsignal.utils.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfoProvider {

    public static String getImei(Context context) {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public static String getMsisdn(Context context) {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    public static String getSimMcc(Context context) {
        String mccMnc = getSimMccMnc(context);
        // The first three characters of the operator code are taken as MCC, and the rest as MNC.
        // For example, "12345" gives "123" and "45". A null from getSimMccMnc is passed through.
        return (mccMnc == null) ? null : mccMnc.substring(0, 3);
    }

    public static String getSimMnc(Context context) {
        String mccMnc = getSimMccMnc(context);
        return (mccMnc == null) ? null : mccMnc.substring(3);
    }

    public static String getSimMccMnc(Context context) {
        String mccmnc = null;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            mccmnc = telephonyManager.getSimOperator();

        return mccmnc;
    }
    public static String getIccid(Context context) {
        String iccid = null;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            iccid = telephonyManager.getSimSerialNumber();

        return iccid;
    }

    public static String getImsi(Context context) {
        String imsi = null;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            imsi = telephonyManager.getSubscriberId();

        return imsi;
    }

    public static BatteryStatus getBatteryStatus(Context context) {
        return new BatteryStatus(context);
    }
}
