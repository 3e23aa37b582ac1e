package cz.o2.mujsignal.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import cz.o2.mujsignal.utils.device.AppInfoProvider;
import cz.o2.mujsignal.utils.device.DeviceInfoProvider;

/**
 * Class handling legal utilities like SIM card registration to legal stuff.
 */

public class LegalUtils {

    public static final String LEGAL_PREF = "cz.o2.mujsignal.legal";

    public static final String LEGAL_PREF_IMSI = "imsi";
    public static final String LEGAL_PREF_MCCMNC = "mccmnc";
    public static final String LEGAL_PREF_ICCID = "iccid";


    public LegalUtils()
    {
    }

    /**
     * Validates terms have been accepted for current SIM card, if not return false.
     * @param c context
     * @return boolean indicating terms of use have been accepted with current SIM card
     */
    public static boolean getTermsAccepted(Context c){
        boolean accepted = false;

        SharedPreferences pref = c.getSharedPreferences(LEGAL_PREF, Context.MODE_PRIVATE);

        if (pref != null)
        {
            // Missing entries default to "-1", so a value never stored can only match a device
            // value that is literally "-1".
            String mccMnc_pref = pref.getString(LEGAL_PREF_MCCMNC, "-1");
            String imsi_pref = pref.getString(LEGAL_PREF_IMSI, "-1");
            String iccid_pref = pref.getString(LEGAL_PREF_ICCID, "-1");

            String mccMnc_dev = DeviceInfoProvider.getSimMccMnc(c);

            String imsi_dev = null;
            String iccid_dev = null;

            // Without READ_PHONE_STATE both device ids stay null, and the check below then always
            // fails whatever is stored.
            if (AppInfoProvider.PermissionInfoProvider.hasPermission(c, Manifest.permission.READ_PHONE_STATE))
            {
                imsi_dev = DeviceInfoProvider.getImsi(c);
                iccid_dev = DeviceInfoProvider.getIccid(c);
            }

            //mcc mnc must equal in pref and dev
            if ((mccMnc_dev != null) && mccMnc_dev.equals(mccMnc_pref))
            {
                // device must be identified and imsi or iccid must match
                if (imsi_dev != null && iccid_dev != null
                        && (imsi_dev.equals(imsi_pref) || iccid_dev.equals(iccid_pref)))
                {
                    accepted = true;
                }
            }
        }

        return accepted;
    }

    /**
     * Sets terms have been accepted flag in pref
     * @param c context
     */
    public static void setTermsAccepted(Context c){
        SharedPreferences pref = c.getSharedPreferences(LEGAL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        // The MCC/MNC is always written; the IMSI and ICCID are written only with permission, so
        // without it the old stored ids remain.
        ed.putString(LEGAL_PREF_MCCMNC, DeviceInfoProvider.getSimMccMnc(c.getApplicationContext()));

        // The result of this check is discarded; the permission check that decides is the one on
        // the next line.
        ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_PHONE_STATE);

        if (AppInfoProvider.PermissionInfoProvider.hasPermission(c, Manifest.permission.READ_PHONE_STATE)) {
            ed.putString(LEGAL_PREF_IMSI, DeviceInfoProvider.getImsi(c.getApplicationContext()));
            ed.putString(LEGAL_PREF_ICCID, DeviceInfoProvider.getIccid(c.getApplicationContext()));
        }
        // commit writes synchronously, so a following getTermsAccepted already sees the new
        // values.
        ed.commit();
    }

    /**
     * Clears terms have been accepted flag in pref
     * @param c context
     */
    public static boolean clearTermsAccepted(Context c){
        boolean removed;
        SharedPreferences pref = c.getSharedPreferences(LEGAL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.clear();
        // The return value is commit's result: false when the cleared file could not be written.
        removed = ed.commit();

        return removed;
    }

}
