/*
 * Answers TrafficStats' per-uid receive and transmit queries under Robolectric from counters that
 * tests fill through transfer. transfer also raises the shadow's device-wide totals. A uid that
 * was never given traffic reports UNSUPPORTED. reset empties the counters and restores the parent
 * shadow's defaults.
 */
package cz.o2.mujsignal;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

/** The phone's per-app traffic counters, which Robolectric's TrafficStats shadow leaves unsupported. */
@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {

    /**
     * For each uid, slot 0 holds received bytes and slot 1 holds transmitted bytes. transfer only
     * adds to slot 0, so slot 1 stays 0.
     */
    static final Map<Integer, long[]> COUNTERS = new HashMap<>();

    /** Adds traffic of an app to its counters and to the phone's totals. */
    public static void transfer(int uid, long rxBytes, boolean mobile) {
        long[] counters = COUNTERS.computeIfAbsent(uid, u -> new long[2]);
        counters[0] += rxBytes;
        setTotalRxBytes((int) (getTotalRxBytes() + rxBytes));
        if (mobile) setMobileRxBytes((int) (getMobileRxBytes() + rxBytes));
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return COUNTERS.containsKey(uid) ? COUNTERS.get(uid)[0] : TrafficStats.UNSUPPORTED;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return COUNTERS.containsKey(uid) ? COUNTERS.get(uid)[1] : TrafficStats.UNSUPPORTED;
    }

    @Resetter
    public static void reset() {
        COUNTERS.clear();
        restoreDefaults();
    }
}
