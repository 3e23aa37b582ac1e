/*
 * Adds device identity fields to request data for the JsonApiClient base: prepareData puts the
 * IMEI, IMSI, SIM MCC/MNC and an app version into whatever request data it is given. The public
 * constants hold the service endpoint URLs and the data key for callers.
 */
package cz.o2.mujsignal.utils.http;

import android.content.Context;

import cz.o2.mujsignal.connector.JsonApiClient;
import cz.o2.mujsignal.connector.modules.HttpRequestData;
import cz.o2.mujsignal.utils.device.DeviceInfoProvider;

public class MujSignalApiClient extends JsonApiClient {
    public static final String CALL_URL = "https://service.example/interface/v1.0/call/store";
    public static final String RADIO_URL = "https://service.example/interface/v1.0/radio/store";
    public static final String SPEEDTEST_URL = "https://service.example/interface/v1.0/speedTest/store";
    public static final String USAGE_URL = "https://service.example/interface/v1.0/usage/store";
    public static final String SETTINGS_URL = "https://service.example/interface/v1.0/sync/getSettings";
    public static final String OPT_OUT_URL = "https://service.example/interface/v1.0/sync/optOut";
    public static final String LAST_SYNC_URL = "https://service.example/interface/v1.0/sync/lastSync";
    public static final String DATA_KEY = "data";

    protected static final String IMEI_KEY = "IMEI";
    protected static final String IMSI_KEY = "IMSI";
    protected static final String MCCMNC_KEY = "MCCMNC";
    protected static final String APP_VERSION_KEY = "APP_VERSION";

    public MujSignalApiClient(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestData prepareData(HttpRequestData callData) {
        // A null argument still yields request data carrying the identity fields, in a fresh
        // container.
        if (callData == null) {
            callData = new HttpRequestData();
        }
        callData.put(IMEI_KEY, DeviceInfoProvider.getImei(context));
        callData.put(IMSI_KEY, DeviceInfoProvider.getImsi(context));
        callData.put(MCCMNC_KEY, DeviceInfoProvider.getSimMccMnc(context));
        // The version is the fixed value 5, sent as the string "5" rather than read from the
        // installed package.
        callData.put(APP_VERSION_KEY, String.valueOf(5));

        return callData;
    }
}
