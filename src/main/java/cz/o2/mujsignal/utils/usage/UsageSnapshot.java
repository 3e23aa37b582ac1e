/*
 * Captures traffic counters at construction: device-wide and mobile totals under two pseudo UIDs,
 * then one UsageVolume per installed package UID with traffic, plus the current network type,
 * subtype, name and a timestamp. initBaseline then loads the latest stored usage state and
 * subtracts each matching UID's stored counters, so rxBytes and txBytes hold traffic since that
 * state while the raw fields keep the counters. By default the stored network properties replace
 * the current ones; passing false keeps the current ones.
 */
package cz.o2.mujsignal.utils.usage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Snapshot of all network usage on the device.
 */
final public class UsageSnapshot extends HashMap<Integer, UsageVolume> {
    /**
     * 1 << 20 is 1,048,576 bytes; savable requires the total to be strictly greater than this.
     */
    protected static final long MIN_SAVABLE_VOLUME = 1 << 20; // 1 MB

    protected Context mContext;
    protected boolean mUseLastNetwork = true;

    /**
     * Negative keys cannot clash with the non-negative package UIDs stored in the same map.
     */
    public static final int TOTAL_PSEUDO_UID = -100;
    public static final int TOTAL_MOBILE_PSEUDO_UID = -101;

    public final long timestamp;

    public String networkType;
    public String networkSubtype;
    public String networkName;

    public UsageSnapshot(Context context) {
        this(context, true);
    }

    public UsageSnapshot(Context context, boolean useLastNetwork) {
        mContext = context;
        mUseLastNetwork = useLastNetwork;

        this.put(TOTAL_PSEUDO_UID, new UsageVolume(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes()));
        this.put(TOTAL_MOBILE_PSEUDO_UID, new UsageVolume(TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes()));

        ArrayList<Integer> uids = getPackageUIDList();
        for(int uid : uids) {
            // UIDs with no traffic in either direction get no entry, so they also receive no
            // baseline.
            if(TrafficStats.getUidRxBytes(uid) > 0 || TrafficStats.getUidTxBytes(uid) > 0) {
                this.put(uid, new UsageVolume(TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid)));
            }
        }

        networkType = NetworkInfoProvider.getDataNetworkTypeCoarse(context);
        networkSubtype = NetworkInfoProvider.getDataNetworkType(context);
        networkName = NetworkInfoProvider.getDataNetworkName(context);

        timestamp = System.currentTimeMillis();

        // Must run last: it only updates entries already in the map, and it may overwrite the
        // network fields set above.
        initBaseline();
    }

    protected void initBaseline() {
        UsageDatabaseClient dbh = new UsageDatabaseClient(mContext);
        ArrayList<ResultHandler> states = dbh.getLatestUsageState();

        if(states != null) {
            for(ResultHandler state : states) {
                int uid = state.getInt(Database.COL_USAGE_UID);
                long rxBytes = state.getLong(Database.COL_USAGE_RX);
                long txBytes = state.getLong(Database.COL_USAGE_TX);

                // Stored UIDs missing from this snapshot are skipped. Example: raw rx 5,000,000
                // with stored rx 3,000,000 gives rxBytes 2,000,000; if raw is below the stored
                // value, rxBytes stays 0, as it does for UIDs with no stored row.
                if(this.containsKey(uid)) {
                    UsageVolume vol = this.get(uid);
                    vol.setBaseline(rxBytes, txBytes);
                    this.put(uid, vol);
                }
            }
            if(mUseLastNetwork) {
                // The last row of the latest state supplies the network type, subtype and name.
                overrideNetworkProperties(states.get(states.size() - 1));
            }
        }
    }

    protected void overrideNetworkProperties(ResultHandler state){
        try {
            // Each current value is the fallback when the stored column yields none.
            networkType = state.optString(Database.COL_USAGE_NTW_TYPE, networkType);
            networkSubtype = state.optString(Database.COL_USAGE_NTW_SUBTYPE, networkSubtype);
            networkName = state.optString(Database.COL_USAGE_NTW_NAME, networkName);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get a list of UIDs of all installed packages.
     *
     * @return distinct UIDs of installed packages
     */
    protected ArrayList<Integer> getPackageUIDList() {
        
        final PackageManager pm = mContext.getPackageManager();
        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        final ArrayList<Integer> uids = new ArrayList<>();
        
        for (ApplicationInfo packageInfo : packages) {
            // Packages that share a UID produce a single entry.
            if(!uids.contains(packageInfo.uid)) {
                uids.add(packageInfo.uid);
            }
        }
        
        return uids;
    }

    /**
     * Find out whether the snapshot should be saved to (local, device) database or ignored.
     *
     * Snapshots are saved when the device's total data volume exceeds {@link #MIN_SAVABLE_VOLUME}
     * @return true if the snapshot should be saved
     */
    public boolean savable() {        
        UsageVolume uv = this.get(TOTAL_PSEUDO_UID);
        // The constructor always puts the total entry, so uv is not null here.
        return (uv.getTotalBytesTransferred() > MIN_SAVABLE_VOLUME);
    }
}
