/*
 * Uploads locally stored measurements to a remote service and pulls settings back. sync first
 * checks canSync, then loads per-table last-synced ids from the server into mLastSync and stores
 * server settings. It then uploads calls, radio reports, speed tests and usage in batches; each
 * batch is queried with the table's marker, and the marker advances after a successful POST. The
 * last-sync timestamp in preferences gates the next run and is written after every run that passed
 * canSync.
 */
package cz.o2.mujsignal.modules;

import android.content.Context;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.connector.RestfulClient;
import cz.o2.mujsignal.connector.modules.HttpRequestData;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.ResultList;
import cz.o2.mujsignal.utils.database.SyncDatabaseClient;
import cz.o2.mujsignal.utils.device.BatteryStatus;
import cz.o2.mujsignal.utils.device.DeviceInfoProvider;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;
import cz.o2.mujsignal.utils.http.MujSignalApiClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obsluha synchronizace dat s hlavní instancí.
 */
public class DataSyncManager {

    public enum SyncAction {
        SPEEDTEST,
        RADIO,
        CALL
    }

    public static final String EXTRA_ACTION = "DataSyncAction";

    /**
     * Milliseconds: 30 minutes, 3 hours and 24 hours; the int products fit, 24 hours being
     * 86,400,000. canSync reads them by name through PreferenceManager.getLongConstant.
     */
    public static final long MIN_SYNC_DELAY = 1000 * 60 * 30;
    public static final long MIN_SYNC_INTERVAL = 1000 * 60 * 60 * 3;
    public static final long MAX_SYNC_INTERVAL = 1000 * 60 * 60 * 24;
    public static final String PREFERENCE_DOMAIN = "Sync";
    /**
     * With 100 the loops run passes 0 to 100, so at most 101 batches per table.
     */
    public static final long MAX_SYNC_PASSES = 100L;

    protected String mErrorMessage;
    protected Context mContext;
    protected MujSignalApiClient client;
    protected SyncDatabaseClient dbh;
    /**
     * Table name mapped to a last-synced row id; filled by syncSync and advanced by
     * updateLastSyncId after each accepted batch.
     */
    protected HashMap<String, Long> mLastSync;

    public DataSyncManager(Context context) {
        mContext = context;
        mLastSync = new HashMap<String, Long>();
        client = new MujSignalApiClient(mContext);
        dbh = new SyncDatabaseClient(mContext);
    }

    public void sync() {
        if (canSync()) {
            try {
                // Markers must load first, since the upload loops read them from mLastSync.
                syncSync();
                syncSettings();
                syncCallFeedback();
                syncRadio();
                syncSpeedTest();
                syncUsage();
            } catch (OutOfMemoryError e) {
                // OOM
            } finally {
                // Runs even after an out-of-memory error or a runtime exception, so a failed run
                // still delays the next one; a runtime exception still propagates afterwards.
                setLastSyncTimestamp();
            }
        }
    }

    /**
     * Refuses while roaming unless roaming data is allowed. When neither the network check nor
     * Wi-Fi passes, a preference alone decides. Otherwise it allows a sync when the last one is
     * older than MAX_SYNC_INTERVAL, older than MIN_SYNC_DELAY while the battery is full or
     * charging, or older than MIN_SYNC_INTERVAL on Wi-Fi with the battery above low.
     */
    protected boolean canSync() {
        // nechceme synchronizovat na cizí síti s roamingem
        if (NetworkInfoProvider.isRoaming(mContext) && !PreferenceManager.getBool(mContext, R.string.pref_roaming_data_enabled_key)) {
            LogUtil.w("Not initializing data sync because we're roaming.");
            return false;
        }

        // -1 when nothing is stored, which is older than any threshold, so a first run on Wi-Fi
        // passes the 24-hour test.
        long lastSync = getLastSyncTimestamp();

        if (NetworkInfoProvider.isInO2Network(mContext) || NetworkInfoProvider.isWifiConnected(mContext)) {
            // máme Wi-Fi nebo jsme na O2? Vyblejvat si můžeme
            // nesynchronizovali jsme hodně dlouho? Pošleme alespoň nějaká data
            if (lastSync < System.currentTimeMillis() - PreferenceManager.getLongConstant(getClass(), mContext, "MAX_SYNC_INTERVAL")) {
                return true;
            }
        } else {
            LogUtil.w("Not in O2 network and not on Wi-Fi, checking preferences");
            // Battery and age are not checked on this path, and the preference defaults to false.
            return PreferenceManager.getBool(mContext, mContext.getString(R.string.pref_background_mobile_transfer_key), false);
        }

        BatteryStatus bs = DeviceInfoProvider.getBatteryStatus(mContext);

        // Example: on Wi-Fi, not charging, battery above low, last sync 4 hours ago: the 24-hour
        // test fails, this branch fails, and the 3-hour Wi-Fi test below returns true.
        if (bs.isFullOrCharging() && (lastSync < System.currentTimeMillis() - PreferenceManager.getLongConstant(getClass(), mContext, "MIN_SYNC_DELAY"))) {
            // máme půl hodiny starého counteru
            return true;
        } else if (bs.getLevel() > BatteryStatus.LEVEL_LOW) {
            // jsme na síťce (Wi-Fi) a máme více než 3 hodiny staré počitátko?
            if (NetworkInfoProvider.isWifiConnected(mContext) && (lastSync < System.currentTimeMillis() - PreferenceManager.getLongConstant(getClass(), mContext, "MIN_SYNC_INTERVAL"))) {
                return true;
            }
        }

        // no go
        return false;
    }

    /**
     * Copies each numeric value of the response into mLastSync under its key; optLong turns values
     * it cannot read as numbers into -1, and those are skipped, as is a real -1. A null response
     * leaves the markers as they were.
     */
    public void syncSync() {
        JSONObject response = getData("https://sync.example/interface/v1.0/sync/lastSync");
        if (response != null) {
            Iterator<String> responseKeys = response.keys();
            while (responseKeys.hasNext()) {
                String key = responseKeys.next();
                Long value = response.optLong(key, -1);
                if (value != null && value != -1) {
                    mLastSync.put(key, value);
                }
            }
        }
    }

    /**
     * One batch per pass, each re-queried with the table's current marker; a rejected upload
     * leaves the marker, so the next pass fetches the same rows again. Ends on a null or empty
     * batch or at the pass limit; the three loops below work the same way for their tables.
     */
    public void syncSpeedTest() {
        for (int i = 0; true; i++) {
            // The marker is null when the server reported none for this table.
            ResultList results = dbh.getSpeedTests(mLastSync.get(Database.TABLE_SPEED_TESTS), "1");
            if (results == null || results.size() == 0) return;
            if (sendData("https://sync.example/interface/v1.0/speedTest/store", results.toString())) {
                updateLastSyncId(Database.TABLE_SPEED_TESTS, results);
            }

            if (i >= PreferenceManager.getLongConstant(getClass(), mContext, "MAX_SYNC_PASSES")) return;
        }
    }

    public void syncRadio() {
        for (int i = 0; true; i++) {
            ResultList results = dbh.getRadioReports(mLastSync.get(Database.TABLE_REPORTS), "1");
            if (results == null || results.size() == 0) return;

            if (sendData("https://sync.example/interface/v1.0/radio/store", results.toString())) {
                updateLastSyncId(Database.TABLE_REPORTS, results);
            }
            if (i >= PreferenceManager.getLongConstant(getClass(), mContext, "MAX_SYNC_PASSES")) return;
        }
    }

    public void syncCallFeedback() {
        for (int i = 0; true; i++) {
            ResultList results = dbh.getCalls(mLastSync.get(Database.TABLE_CALLS), "1");
            if (results == null || results.size() == 0) return;

            if (sendData("https://sync.example/interface/v1.0/call/store", results.toString())) {
                updateLastSyncId(Database.TABLE_CALLS, results);
            }
            if (i >= PreferenceManager.getLongConstant(getClass(), mContext, "MAX_SYNC_PASSES")) return;
        }
    }

    public void syncUsage() {
        for (int i = 0; true; i++) {
            ResultList results = dbh.getUsage(mLastSync.get(Database.TABLE_USAGE), "1");
            if (results == null || results.size() == 0) return;

            if (sendData("https://sync.example/interface/v1.0/usage/store", results.toString())) {
                updateLastSyncId(Database.TABLE_USAGE, results);
            }
            if (i >= PreferenceManager.getLongConstant(getClass(), mContext, "MAX_SYNC_PASSES")) return;
        }
    }

    /**
     * POSTs data under MujSignalApiClient.DATA_KEY and returns true only when the JSON response
     * has success set to true; a null response, a false or missing flag, or a parse or I/O
     * exception all give false, with the cause logged or printed.
     */
    protected boolean sendData(String url, String data) {
        // Cleared so getErrorMessage never shows text from an earlier request; neither this method
        // nor getData sets it.
        mErrorMessage = null;
        try {
            HttpRequestData postData = new HttpRequestData();
            postData.put(MujSignalApiClient.DATA_KEY, data);

            JSONObject response = client.callFunction(url, RestfulClient.Method.POST, postData);

            if (response == null) {
                LogUtil.e("Call to " + url + " unsuccessful: response empty or malformed");
                return false;
            } else if (!response.optBoolean("success", false)) {
                LogUtil.e("Call to " + url + " unsuccessful: " + response.optString("error", "{no error description given}"));
                return false;
            }
            return true;
        } catch (RestfulClient.ResponseParseException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * GETs the URL and returns the parsed JSON object, or null on an empty response or on a parse
     * or I/O exception.
     */
    protected JSONObject getData(String url) {
        mErrorMessage = null;
        try {
            JSONObject response = client.callFunction(url, RestfulClient.Method.GET, null);

            if (response == null) {
                LogUtil.e("Call to " + url + " unsuccessful: response empty or malformed");
                return null;
            }

            return response;
        } catch (RestfulClient.ResponseParseException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only fractions (stored as floats), integers, longs and string values are stored; booleans
     * and nested objects are skipped. A missing "params" object ends the method without changes.
     */
    public void syncSettings() {
        JSONObject response = getData("https://sync.example/interface/v1.0/sync/getSettings");
        if (response != null) {
            try {
                // getJSONObject also throws when params is not an object, which the catch turns
                // into a no-op.
                JSONObject parameters = response.getJSONObject("params");
                Iterator<String> keys = parameters.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = parameters.get(key);
                    // Keys are stored under the server's names as given; decimals, which org.json
                    // parses as Double, are narrowed to float.
                    if (value instanceof Float || value instanceof Double) {
                        PreferenceManager.putFloat(mContext, key, ((Number) value).floatValue());
                    } else if (value instanceof Integer) {
                        // Integer is widened, so all whole numbers end up stored as longs.
                        PreferenceManager.putLong(mContext, key, Long.valueOf((Integer) value));
                    } else if (value instanceof Long) {
                        PreferenceManager.putLong(mContext, key, (Long) value);
                    } else if (value instanceof String) {
                        PreferenceManager.putString(mContext, key, (String) value);
                    }
                }

            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Sends the opt-out as a GET and returns the response's success flag, keeping its error text
     * for getErrorMessage; a failed request gives false and leaves the message null.
     */
    public boolean optOut() {
        JSONObject response = getData("https://sync.example/interface/v1.0/sync/optOut");
        if (response != null) {
            mErrorMessage = response.optString("error", null);
            return response.optBoolean("success", false);
        }

        return false;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    protected long getLastSyncTimestamp() {
        return PreferenceManager.getLong(mContext, mContext.getString(R.string.sync_pref_file), mContext.getString(R.string.sync_pref_last_sync), -1L);
    }

    /**
     * Stores the current wall-clock time, so a clock change shifts the next canSync decision.
     */
    protected void setLastSyncTimestamp() {
        PreferenceManager.putLong(mContext, mContext.getString(R.string.sync_pref_file), mContext.getString(R.string.sync_pref_last_sync), System.currentTimeMillis());
    }

    /**
     * The last row's id becomes the table's marker for the next query; callers pass only non-empty
     * lists, since an empty one would index -1.
     */
    protected void updateLastSyncId(String table, ResultList list) {
        ResultHandler lastResult = list.get(list.size() - 1);
        mLastSync.put(table, lastResult.getLong("id"));
    }
}
