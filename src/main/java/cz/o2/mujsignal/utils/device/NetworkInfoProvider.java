package cz.o2.mujsignal.utils.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * Provides information about the current network
 */
public class NetworkInfoProvider {

    public final static int SIGNAL_STRENGTH_NONE_OR_UNKNOWN = -1;
    public final static String OPERATOR_O2 = "O2";
    public final static String OPERATOR_T_MOBILE = "T-Mobile";
    public final static String OPERATOR_VODAFONE = "Vodafone";
    public final static String OPERATOR_UFON = "U:fon";
    public final static String OPERATOR_ORANGE = "Orange";
    public final static String OPERATOR_TELEKOM = "Telekom";
    public final static String OPERATOR_SWAN = "Swan";
    public final static String MCCMNC_T_MOBILE = "23001";
    public final static String MCCMNC_O2 = "23002";
    public final static String MCCMNC_O2_SK = "23106";
    public final static String MCCMNC_VODAFONE = "23003";
    public final static String MCCMNC_VODAFONE_LAB = "23099";
    public final static String MCCMNC_UFON = "23004";
    public final static String MCCMNC_ORANGE_SK = "23101";
    public final static String MCCMNC_ORANGE2_SK = "23105";
    public final static String MCCMNC_TELEKOM_SK = "23102";
    public final static String MCCMNC_TELEKOM2_SK = "23104";
    public final static String MCCMNC_SWAN_SK = "23103";
    public static final String MOBILE_NETWORK_2G = "2G";
    public static final String MOBILE_NETWORK_3G = "3G";
    public static final String MOBILE_NETWORK_4G = "4G";
    public static final String MOBILE_NETWORK_GSM = "GSM";
    public static final String MOBILE_NETWORK_UMTS = "UMTS";
    public static final String MOBILE_NETWORK_CDMA = "CDMA";
    public static final String MOBILE_NETWORK_LTE = "LTE";
    public static final String MOBILE_NETWORK_GPRS = "GPRS";
    public static final String MOBILE_NETWORK_EDGE = "EDGE";
    public static final String MOBILE_NETWORK_HSDPA = "HSDPA";
    public static final String MOBILE_NETWORK_HSUPA = "HSUPA";
    public static final String MOBILE_NETWORK_HSPA = "HSPA";
    public static final String MOBILE_NETWORK_HSPAP = "HSPA+";
    public static final String MOBILE_NETWORK_EVDO_0 = "EVDO-0";
    public static final String MOBILE_NETWORK_EVDO_A = "EVDO-A";
    public static final String MOBILE_NETWORK_EVDO_B = "EVDO-B";

    public static final String NETWORK_TYPE_MOBILE = "MOBILE";
    public static final String NETWORK_TYPE_VPN = "VPN";
    public static final String NETWORK_TYPE_WIFI = "WIFI";
    public static final String NETWORK_TYPE_UNKNOWN = "UNKNOWN";
    public static final String NETWORK_TYPE_BLUETOOTH = "BLUETOOTH";
    public static final String NETWORK_TYPE_ETHERNET = "ETHERNET";

    /**
     * Returns the MCCMNC
     */
    public static String getMobileNetworkOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // "--" is the placeholder used when no telephony service is available.
            return "--";
        }

        // The value may be empty when the device is not registered to a network.
        return telephonyManager.getNetworkOperator();
    }

    /**
     * Determines if the device is currently connected to O2 network
     */
    public static boolean isInO2Network(Context context) {
        boolean result = false;

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Get the network operator MCCMNC
            String mccmnc = telephonyManager.getNetworkOperator();
            // Both the Czech and Slovak O2 codes count as O2. Constant-first equals makes a null
            // operator simply not match.
            result = MCCMNC_O2.equals(mccmnc) || MCCMNC_O2_SK.equals(mccmnc);
        }

        return result;
    }

    /**
     * Returns the name of the carrier telephone operator
     */
    public static String getCarrierName(Context context) {
        String result;
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "--";
        }

        String mccmnc = telephonyManager.getNetworkOperator();
        result = getCarrierName(mccmnc);

        // Unknown MCCMNC codes map to "", and in that case the operator name reported by the
        // network is used instead.
        if ("".equals(result) || "--".equals(result)) {
            result = telephonyManager.getNetworkOperatorName();
        }

        // Sanity checks
        if (result == null) {
            result = "--";
        }
        return result;
    }

    /**
     * Returns the name of the carrier telephone operator
     */
    public static String getCarrierName(final String mccMnc) {
        String result;
        // null maps to "--" while an unrecognised code maps to "". The Context overload relies on
        // both values to trigger its fallback.
        if (mccMnc == null) {
            result = "--";
        } else {
            switch (mccMnc) {
                case MCCMNC_ORANGE_SK:
                case MCCMNC_ORANGE2_SK:
                    result = OPERATOR_ORANGE;
                    break;
                case MCCMNC_TELEKOM_SK:
                case MCCMNC_TELEKOM2_SK:
                    result = OPERATOR_TELEKOM;
                    break;
                case MCCMNC_VODAFONE:
                case MCCMNC_VODAFONE_LAB:
                    result = OPERATOR_VODAFONE;
                    break;
                case MCCMNC_T_MOBILE:
                    result = OPERATOR_T_MOBILE;
                    break;
                case MCCMNC_UFON:
                    result = OPERATOR_UFON;
                    break;
                case MCCMNC_SWAN_SK:
                    result = OPERATOR_SWAN;
                    break;
                case MCCMNC_O2:
                case MCCMNC_O2_SK:
                    result = OPERATOR_O2;
                    break;
                default:
                    result = "";
                    break;
            }
        }

        return result;
    }

    /**
     * Returns the mobile network technology e.g. "3G"
     */
    public static String getMobileNetworkGeneration(Context context) {
        String networkType = getMobileNetworkTypeCoarse(context);
        String networkGeneration;

        // getMobileNetworkTypeCoarse never returns null, so the switch on a string is safe from a
        // NullPointerException here. Unmatched values pass through, for example "UNKNOWN".
        switch (networkType) {
            case MOBILE_NETWORK_UMTS:
                networkGeneration = MOBILE_NETWORK_3G;
                break;
            case MOBILE_NETWORK_LTE:
                networkGeneration = MOBILE_NETWORK_4G;
                break;
            case MOBILE_NETWORK_GSM:
                networkGeneration = MOBILE_NETWORK_2G;
                break;
            case MOBILE_NETWORK_CDMA:
                networkGeneration = MOBILE_NETWORK_CDMA;
                break;
            default:
                networkGeneration = networkType;
        }

        return networkGeneration;
    }

    /**
     * Returns the mobile network generation e.g. "3G" based on specific network name like "UMTS"
     */
    public static String getMobileNetworkGeneration(String networkName) {
        String networkType;

        // A null networkName throws NullPointerException in the string switch. Unknown names are
        // returned as they are.
        switch (networkName) {
            case MOBILE_NETWORK_UMTS:
            case MOBILE_NETWORK_HSDPA:
            case MOBILE_NETWORK_HSPA:
            case MOBILE_NETWORK_HSUPA:
            case MOBILE_NETWORK_HSPAP:
                // UMTS and its HSPA evolutions (3G)
                networkType = MOBILE_NETWORK_3G;
                break;
            case MOBILE_NETWORK_LTE:
                // Current LTE (4G) connection
                networkType = MOBILE_NETWORK_4G;
                break;
            case MOBILE_NETWORK_GPRS:
            case MOBILE_NETWORK_EDGE:
            case MOBILE_NETWORK_GSM:
                // Current Radio Tech is GSM (2G)
                networkType = MOBILE_NETWORK_2G;
                break;
            case MOBILE_NETWORK_CDMA:
            case MOBILE_NETWORK_EVDO_0:
            case MOBILE_NETWORK_EVDO_A:
            case MOBILE_NETWORK_EVDO_B:
                // Current Radio Tech is CDMA
                networkType = MOBILE_NETWORK_CDMA;
                break;
            default:
                networkType = networkName;
        }

        return networkType;
    }

    /**
     * Returns the coarse mobile network technology e.g. "UMTS"
     */
    public static String getMobileNetworkTypeCoarse(Context context) {
        int networkType = getMobileNetworkTypeCode(context);
        String networkTypeString;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeString = MOBILE_NETWORK_LTE;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeString = MOBILE_NETWORK_GSM;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeString = MOBILE_NETWORK_UMTS;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            // 1xRTT and eHRPD have no constant of their own and are reported as CDMA.
            case TelephonyManager.NETWORK_TYPE_1xRTT:   // (CDMA 1xACTIVE)
            case TelephonyManager.NETWORK_TYPE_EHRPD:   // eHRPD
                networkTypeString = MOBILE_NETWORK_CDMA;
                break;
            default:
                networkTypeString = NETWORK_TYPE_UNKNOWN;
                break;
        }

        return networkTypeString;
    }

    /**
     * Returns the mobile network technology e.g. "HSPA+"
     */
    public static String getMobileNetworkType(Context context) {
        int networkType = getMobileNetworkTypeCode(context);
        String networkTypeString;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeString = MOBILE_NETWORK_LTE;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeString = MOBILE_NETWORK_GPRS;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeString = MOBILE_NETWORK_EDGE;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeString = MOBILE_NETWORK_UMTS;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeString = MOBILE_NETWORK_HSUPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeString = MOBILE_NETWORK_HSDPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeString = MOBILE_NETWORK_HSPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeString = MOBILE_NETWORK_HSPAP;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeString = MOBILE_NETWORK_CDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeString = MOBILE_NETWORK_EVDO_0;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeString = MOBILE_NETWORK_EVDO_A;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeString = MOBILE_NETWORK_EVDO_B;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:	// (CDMA 1xACTIVE)
                networkTypeString = MOBILE_NETWORK_CDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:	// eHRPD
                networkTypeString = MOBILE_NETWORK_CDMA;
                break;
            default:
                networkTypeString = NETWORK_TYPE_UNKNOWN;
        }

        return networkTypeString;
    }

    /**
     * Returns the coded network type e.g. NETWORK_TYPE_LTE
     */
    public static int getMobileNetworkTypeCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike the other telephony lookups, a missing TelephonyManager is not checked here.
        return telephonyManager.getNetworkType();
    }

    /**
     * Returns the name of the connected WiFi network
     */
    public static String getWifiNetworkName(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wm.getConnectionInfo();
        if (connectionInfo == null) {
            return "";
        } else {
            String result = connectionInfo.getSSID();
            // May return network name enclosed in double quotes
            return cleanWifiNetworkName(result);
        }
    }

    public static String cleanWifiNetworkName(String networkName) {
        String result;
        // null is passed through, so getWifiNetworkName can return null.
        if (networkName == null) {
            result = null;
        } else if (networkName.startsWith("\"") && networkName.endsWith("\"")) {
            // Remove double quotes for SSID
            result = networkName.substring(1, networkName.length() - 1);
        } else {
            result = networkName;
        }

        return result;
    }

    /**
     * Detects if WiFi is connected or almost connected
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns true while still connecting too, so the RSSI and gateway read after this check
        // may not be final yet.
        return wifi.isConnectedOrConnecting();
    }

    /**
     * Returns WiFi signal strength within 0-100 interval. If WiFi is not connected the method returns 0
     */
    public static int getNormalizedWifiSignalStrength(Context context) {
        int wiFiSignalLevel = getWifiRssi(context); // Gets signal strength in dB (-80)
        // calculateSignalLevel returns 0..numLevels-1, so with 100 levels the result is 0..99,
        // never 100.
        int maxWifiLevel = 100; // The signal level as an integer, from 0 to numLevels-1
        // When WiFi is disconnected, getWifiRssi returns 0, which calculateSignalLevel would take
        // for the strongest signal.
        return wiFiSignalLevel == 0 ? 0 : WifiManager.calculateSignalLevel(wiFiSignalLevel, maxWifiLevel);
    }

    /**
     * Returns WiFi signal strength in dB. If the WiFi is disconnected the method returns 0
     */
    public static int getWifiRssi(Context context) {
        // 0 serves as the "not connected" value even though a real RSSI is negative.
        int wiFiSignalLevel = 0;
        if (isWifiConnected(context)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                wiFiSignalLevel = wifiInfo.getRssi(); // Gets signal strength in dB (-80)
            }
        }
        return wiFiSignalLevel;
    }

    /**
     * Resolves gateway information used by the WiFi connection
     */
    public static InetAddress getWifiGateway(Context context) {
        if (isWifiConnected(context)) {
            try {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcp = wm.getDhcpInfo();
                // DhcpInfo.gateway packs the IPv4 address into an int with the first octet in the
                // lowest byte.
                int hostBinaryRepresentation = dhcp.gateway;

                // The lowest byte holds the first octet of the address
                byte[] quads = new byte[4];
                for (int k = 0; k < 4; k++)
                    quads[k] = (byte) ((hostBinaryRepresentation >> k * 8) & 0xFF);

                return InetAddress.getByAddress(quads);
            } catch (Exception e) {
                // Gateway could not be resolved
            }
        }

        // Returns null when WiFi is not connected or when any step above throws.
        return null;
    }

    /**
     * Returns the network type using the coarse data, reveals mobile network technology in a case of a mobile connection
     */
    public static String getDataNetworkType(Context context) {
        String dataNetworkType = getDataNetworkTypeCoarse(context);

        // Get the mobile network technology in case mobile network is connected
        String networkResult;
        switch (dataNetworkType) {
            case NETWORK_TYPE_MOBILE:
            // VPN is assumed to run over mobile, so the mobile technology is reported even if the
            // VPN actually runs over WiFi.
            case NETWORK_TYPE_VPN:
                // In VPN returns the current underlying mobile network technology
                networkResult = getMobileNetworkType(context);
                break;
            default:
                // Returns just the coarse data network type
                networkResult = dataNetworkType;
                break;
        }

        return networkResult;
    }

    /**
     * Returns the coarse network type of the active data connection
     */
    public static String getDataNetworkTypeCoarse(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays UNKNOWN when there is no active network or its type is not listed.
        String networkType = NETWORK_TYPE_UNKNOWN;

        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net != null) {
            int networkTypeCode = net.getType();
            switch (networkTypeCode) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkType = NETWORK_TYPE_MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkType = NETWORK_TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    networkType = NETWORK_TYPE_ETHERNET;
                    break;
                case ConnectivityManager.TYPE_VPN:
                    networkType = NETWORK_TYPE_VPN;
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    networkType = NETWORK_TYPE_BLUETOOTH;
                    break;
                default:
                    break;
            }
        }

        return networkType;
    }

    /**
     * Returns the data network name, if the device is in WiFi it returns the SSID, if in mobile network it returns
     * the MCCMNC.
     */
    public static String getDataNetworkName(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays empty when there is no active network or it is neither mobile, VPN nor WiFi.
        String networkName = "";

        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net != null) {
            // Returns the network name for the relevant network type
            int networkTypeCode = net.getType();
            switch (networkTypeCode) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_VPN:
                    // Both mobile and VPN use the mobile network
                    networkName = getMobileNetworkOperator(context);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkName = getWifiNetworkName(context);
                    break;
                default:
                    break;
            }
        }
        return networkName;
    }

    /**
     * Roaming means that the user is connected to mobile network that is not the home network operator
     */
    public static boolean isRoaming(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean result = false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            // With an active network, its own roaming flag is used. Otherwise the telephony
            // registration state is used.
            result = ni.isRoaming();
        } else {
            // No network connected
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                result = telephony.isNetworkRoaming();
            }
        }

        return result;
    }

    /**
     * Normalizes signal strength of the data connection to a 0-100 range
     */
    public static Integer getNormalizedSignalStrength(SignalStrength signalStrength) {
        int normalizedSignalStrength;
        int level;
        int maxLevel;

        // isGsm() selects the GSM/LTE family; everything else is treated as CDMA/EVDO with a 0..16
        // scale.
        if (signalStrength.isGsm()) {
            // Try the LTE ASU level first using getLteAsuLevel() API
            level = getLteAsuLevel(signalStrength);
            // The LTE level is used only when it is a real reading. The values -1, 99 and 255 all
            // mean "no LTE value", and then the GSM ASU level is used with its 0..31 scale.
            if (level != SIGNAL_STRENGTH_NONE_OR_UNKNOWN && level != 99 && level != 255) {
                maxLevel = 96;
            } else {
                // Using getGsmAsuLevel() API
                level = getGsmAsuLevel(signalStrength);
                maxLevel = 31;
            }
        } else {
            // Get CDMA/EVDO ASU level
            level = getCdmaEvdoAsuLevel(signalStrength);
            maxLevel = 16;
        }

        // Both -1 (reflection failed or no value) and 99 (unknown) map to 0, so callers cannot
        // tell no signal from an unknown signal. A level of 255 is not filtered here.
        if (level == SIGNAL_STRENGTH_NONE_OR_UNKNOWN || level == 99) {
            normalizedSignalStrength = 0;
        } else {
            // Scales the ASU level linearly to 0-100 against the maximum of the branch that
            // produced it. For example, GSM level 20 of 31 gives round(20 * 100 / 31) =
            // round(64.5) = 65, and LTE level 48 of 96 gives 50. A level above the maximum, such
            // as an LTE 255 that reached the GSM branch as 255, would yield a value above 100.
            normalizedSignalStrength = (int) Math.round((double) level * 100 / maxLevel);
        }

        return normalizedSignalStrength;
    }

    /**
     * Gets the level of the GSM signal strength in ASU (0..31)
     */
    protected static int getGsmAsuLevel(SignalStrength signalStrength) {
        int level = -1;
        try {
            // The method is looked up by reflection. If lookup or invocation fails on this
            // platform level, the exception is printed and -1 (SIGNAL_STRENGTH_NONE_OR_UNKNOWN) is
            // returned.
            Method method = SignalStrength.class.getMethod("getGsmAsuLevel");
            Integer result = (Integer) method.invoke(signalStrength);
            // Unboxing a null result throws inside the try, so a null result also ends as -1.
            level = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return level;
    }

    /**
     * Gets the level of the LTE signal strength in ASU
     */
    protected static int getLteAsuLevel(SignalStrength signalStrength) {
        int level = -1;
        try {
            Method method = SignalStrength.class.getMethod("getLteAsuLevel");
            Integer result = (Integer) method.invoke(signalStrength);
            level = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return level;
    }

    /**
     * Gets the level of the CDMA or EVDO signal strength in ASU (0..16)
     */
    protected static int getCdmaEvdoAsuLevel(SignalStrength signalStrength) {
        // RSSI is the received signal strength indicator
        // EVDO use measure called Ec/Io (signal-to-interference ratio)

        int cdmaAsuLevel = getCdmaAsuLevel(signalStrength);
        int evdoAsuLevel = getEvdoAsuLevel(signalStrength);

        // When both ASU values are valid, the weaker one is used
        if (cdmaAsuLevel == SIGNAL_STRENGTH_NONE_OR_UNKNOWN && evdoAsuLevel == SIGNAL_STRENGTH_NONE_OR_UNKNOWN) {
            cdmaAsuLevel = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        } else if (evdoAsuLevel != 0 && evdoAsuLevel != SIGNAL_STRENGTH_NONE_OR_UNKNOWN) {
            // A CDMA value of 0 or -1 counts as missing, so a valid EVDO value takes its place.
            if (cdmaAsuLevel == 0 || cdmaAsuLevel == SIGNAL_STRENGTH_NONE_OR_UNKNOWN) {
                cdmaAsuLevel = evdoAsuLevel;
            } else {
                // The weaker of the two valid readings is chosen, for example CDMA 12 and EVDO 8
                // gives 8.
                cdmaAsuLevel = (cdmaAsuLevel < evdoAsuLevel) ? cdmaAsuLevel : evdoAsuLevel;
            }
        }

        return cdmaAsuLevel;
    }

    /**
     * Gets the level of the CDMA signal strength in ASU (0..*) ASU differs on CDMA and GSM
     */
    protected static int getCdmaAsuLevel(SignalStrength signalStrength) {
        int level = -1;
        try {
            Method method = SignalStrength.class.getMethod("getCdmaAsuLevel");
            Integer result = (Integer) method.invoke(signalStrength);
            level = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return level;
    }

    /**
     * Gets the level of the EVDO signal strength in ASU, ASU differs on CDMA and GSM
     */
    protected static int getEvdoAsuLevel(SignalStrength signalStrength) {
        int level = -1;
        try {
            Method method = SignalStrength.class.getMethod("getEvdoAsuLevel");
            Integer result = (Integer) method.invoke(signalStrength);
            level = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return level;
    }

    /**
     * Returns the ASU level trying the CDMA, LTE and generic levels in turn, falling back to the GSM signal strength
     */
    public static Integer getSignalStrengthAsuLevel(SignalStrength signalStrength) {
        Integer level;
        try {
            // CDMA ASU = 99 if Rssi is unknown
            Method method = SignalStrength.class.getMethod("getCdmaAsuLevel");
            level = (Integer) method.invoke(signalStrength);
            // 99 is treated as unknown and the next source is tried. Other sentinels such as -1 or
            // 255 are returned as they are.
            if (level != null && level != 99) {
                return level;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Method method = SignalStrength.class.getMethod("getLteAsuLevel");
            level = (Integer) method.invoke(signalStrength);
            // LTE is tried only after CDMA has failed or reported 99, so a valid CDMA reading
            // always wins over LTE.
            if (level != null && level != 99) {
                return level;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Return asu level (works on GSM)
        try {
            Method method = SignalStrength.class.getMethod("getAsuLevel");
            Integer signalStrengthAsu = (Integer) method.invoke(signalStrength);
            if (signalStrengthAsu != null && signalStrengthAsu != 99) {
                level = signalStrengthAsu;
                return level;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is the final fallback and needs no reflection. Its value may itself be 99 when
        // unknown, and it is returned without a check.
        level = signalStrength.getGsmSignalStrength();
        return level;
    }

}
