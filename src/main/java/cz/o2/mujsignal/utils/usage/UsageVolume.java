package cz.o2.mujsignal.utils.usage;

import cz.o2.mujsignal.utils.Presentation;

/**
 * Describes usage volume of a single app on the device.
 */
public class UsageVolume {
    public final long rxBytesRaw;
    public final long txBytesRaw;

    /**
     * These stay 0 until setBaseline runs, so a volume with no baseline reports no usage.
     */
    public long rxBytes = 0;
    public long txBytes = 0;

    public UsageVolume(long rxBytes, long txBytes) {
        this.rxBytesRaw = rxBytes;
        this.txBytesRaw = txBytes;
    }

    /**
     * Cleanup the raw values by subtracting the baseline.
     *
     * @param rxBytes received volume baseline
     * @param txBytes transmitted volume baseline
     */
    public void setBaseline(long rxBytes, long txBytes) {
        // If a raw counter is lower than its baseline, as happens after the counters reset, the
        // delta keeps its previous value instead of going negative.
        if(this.rxBytesRaw >= rxBytes) {
            this.rxBytes = this.rxBytesRaw - rxBytes;
        }

        if(this.txBytesRaw >= txBytes) {
            this.txBytes = this.txBytesRaw - txBytes;
        }
    }

    public long getTotalBytesTransferred() {
        return rxBytes + txBytes;
    }

    @Override
    public String toString() {
        return "UsageVolume( Total: " + Presentation.getHumanReadableDataVolume(getTotalBytesTransferred(), 2) +
                ", Rx:" + Presentation.getHumanReadableDataVolume(rxBytes, 2) +
                ", Tx: " + Presentation.getHumanReadableDataVolume(txBytes, 2) +
                ")\n";
    }
}
