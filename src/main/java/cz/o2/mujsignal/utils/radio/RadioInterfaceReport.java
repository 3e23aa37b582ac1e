/*
 * Collects one snapshot of nearby radio networks as a list of Cell objects, optionally tied to a
 * Location. Construction does all the work: it records the time and the Wi-Fi connection state,
 * appends the latest Wi-Fi scan if it is fresh enough, then appends the cellular cells that pass a
 * validity filter. As a result, Wi-Fi entries always come before cellular ones.
 */
package cz.o2.mujsignal.utils.radio;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class RadioInterfaceReport extends ArrayList<Cell> {

    /**
     * Ten minutes in milliseconds (600,000), the oldest Wi-Fi scan that will still be included.
     */
    public static final long MAX_WIFI_SCAN_AGE = 10 * 60 * 1000;
    public final long TIMESTAMP;
    /**
     * SSID and state of the currently connected Wi-Fi network. The SSID is null and the state is
     * DISCONNECTED when Wi-Fi is not connected.
     */
    public final String WIFI_SSID;
    public final String WIFI_STATE;

    /**
     * Set only by the Location constructor or setLocation; otherwise it stays null.
     */
    Location mLocation;
    Context mContext;

    /**
     * Delegates through the Context-only constructor, so Wi-Fi results are included, and attaches
     * the location afterwards.
     */
    public RadioInterfaceReport (Context pContext, Location pLocation) {
        this(pContext);
        mLocation = pLocation;
    }

    public RadioInterfaceReport (Context pContext) {
        this(pContext, true);
    }

    public RadioInterfaceReport (Context pContext, boolean pIncludeWifi) {
        mContext = pContext;
        TIMESTAMP = System.currentTimeMillis();

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi info is null when the device has no Wi-Fi network type, which is handled here the
        // same as being disconnected.
        if (info != null && info.isConnected()) {
            WIFI_SSID = NetworkInfoProvider.getWifiNetworkName(mContext);
            WIFI_STATE = String.valueOf(info.getState());
        } else {
            WIFI_SSID = null;
            WIFI_STATE = String.valueOf(NetworkInfo.DetailedState.DISCONNECTED);
        }

        if (pIncludeWifi) {
            useLastWifiScan(wifiManager);
        }

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getAllCellInfo may return null, for example without permission, in which case no
        // cellular cells are added.
        List<CellInfo> cells = telephonyManager.getAllCellInfo();

        if (cells != null) {
            for (CellInfo cell : cells) {
                Cell c = Cell.getInstance(cell);

                // Exclude unsupported and "empty" cells (at least LAC should be set)
                if (c == null || c.LAC == Integer.MAX_VALUE ||
                        c.CID == -1 || c.CID == Integer.MAX_VALUE
                        || (c.LAC == 0 && c.CID == 0)
                    ) {
                    // skip doubtful cell
                } else {
                    // A cell is kept only if LAC is not the unavailable value, CID is neither -1
                    // nor unavailable, and LAC and CID are not both 0. For example, LAC 0 with CID
                    // 5 is kept, while LAC 0 with CID 0 is skipped.
                    add(c);
                }
            }
        }
    }

    public void setLocation(Location pLocation) {
        this.mLocation = pLocation;
    }

    /**
     * Returns true only when scan entries were appended; a missing manager, an empty scan or a
     * stale scan adds nothing.
     */
    protected boolean useLastWifiScan(WifiManager pManager) {

        if (pManager == null) {
            LogUtil.w("WifiManager not available");
            return false;
        }

        List<ScanResult> lastScan = pManager.getScanResults();

        if (lastScan == null || lastScan.size() == 0) {
            LogUtil.w("Wi-Fi scan returned no results");
            return false;
        }

        // Process scan results if more recent
        long scanTimestamp = -1;
        String currentNetwork = NetworkInfoProvider.getWifiNetworkName(mContext);

        // The age check uses the timestamp of the entry whose SSID matches the connected network.
        // If none matches, it uses the last entry in the list.
        for (ScanResult network : lastScan) {
            scanTimestamp = network.timestamp;

            // If the network is connected, exact match based on SSID is used
            if (currentNetwork != null && currentNetwork.equals(network.SSID)) {
                break;
            }
        }

        // ScanResult.timestamp is in microseconds since boot
        if (scanTimestamp / 1000 < SystemClock.elapsedRealtime() - MAX_WIFI_SCAN_AGE) {
            // For example, with elapsedRealtime at 3,600,000 ms the limit is 3,000,000 ms, so a
            // timestamp of 2,500,000,000 µs (2,500,000 ms) is rejected.
            LogUtil.w("Wi-Fi scan result too old (" + Presentation.formatDateTimeIso(scanTimestamp) + ")");
            return false;
        }

        // Every scan entry is added, not only the connected network, with no removal of
        // duplicates.
        for (ScanResult network : lastScan) {
            this.add(Cell.getInstance(network));
        }

        return true;
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Prints the class name followed by each cell's toString on its own line.
     */
    @Override
    public String toString() {
        StringBuilder rv = new StringBuilder();
        rv.append(this.getClass().getName());
        rv.append(" [");

        for(Cell c : this) {
            rv.append(c.toString());
            rv.append("\n");
        }

        rv.append(" ]");
        return rv.toString();
    }
}
