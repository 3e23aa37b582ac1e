/*
 * Collects the relative resource paths that the v1 client requests from the gateway, as string
 * constants in a class that cannot be instantiated. No path starts with a slash or a host. They
 * fall into two groups: config/ paths naming .xml files and api/ paths with no extension.
 */
package cz.o2.mujsignal.connector.huawei.v1;

public final class HuaweiAPIv1Uri {

    public static final String CONFIG_SMS = "config/sms/config.xml";
    public static final String CONFIG_DIALUP = "config/dialup/config.xml";
    public static final String CONFIG_CONNECTMODE = "config/dialup/connectmode.xml";
    public static final String CONFIG_NET_NWMODE = "config/network/networkmode.xml";
    public static final String CONFIG_NET_TYPE = "config/global/net-type.xml";
    public static final String CONFIG_NET_MODE = "config/network/net-mode.xml";
    public static final String CONFIG_DEVICE = "config/deviceinformation/config.xml";
    public static final String CONFIG_GLOBAL = "config/global/config.xml";
    public static final String CONFIG_WIFI = "config/wifi/configure.xml";
    public static final String STATUS = "api/monitoring/status";
    /**
     * Its response is read by BasicDeviceInfo.fromResponse from the classify, productfamily and
     * devicename tags.
     */
    public static final String DEVICE_BASICINFO = "api/device/basic_information";
    public static final String DEVICE_INFO = "api/device/information";
    public static final String MONTH_STATS = "api/monitoring/month_statistics";
    public static final String MONTH_STATS_WLAN = "api/monitoring/month_statistics_wlan";
    public static final String STATS_START_DATE = "api/monitoring/start_date";
    public static final String STATS_START_DATE_WLAN = "api/monitoring/start_date";
    public static final String TRAFFIC_STATS = "api/monitoring/traffic-statistics";
    public static final String CLEAR_TRAFFIC = "api/monitoring/clear-traffic";
    public static final String NET_MODE_LIST = "api/net/net-mode-list";
    public static final String NET_MODE = "api/net/net-mode";
    public static final String NET_NETWORK = "api/net/network";
    public static final String NET_REGISTER = "api/net/register";
    // LOGIN
    public static final String SESSION = "api/user/session";
    /**
     * Read by isLoggedIn, which treats a State value of "0" as logged in.
     */
    public static final String SESSION_STATE = "api/user/state-login";
    public static final String LOGIN = "api/user/login";
    public static final String LOGOUT = "api/user/login";
    public static final String MOBILE_DATA_STATE = "api/dialup/mobile-dataswitch";
    // SMS
    public static final String SMS_COUNT = "api/sms/sms-count";
    public static final String SMS_LIST = "api/sms/sms-list";
    // CONNECTION
    public static final String DIALUP_CONNECTION = "api/dialup/connection";
    // NOTIFICATIONS
    public static final String CHECK_NOTIFICATIONS = "api/monitoring/check-notifications";

    /**
     * Private and empty, so the class only holds constants.
     */
    private HuaweiAPIv1Uri() {
    }

}
