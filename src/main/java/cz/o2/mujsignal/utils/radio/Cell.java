/*
 * Builds immutable snapshots of one observed radio network, from either an Android CellInfo of
 * type LTE, GSM, WCDMA or CDMA, or a Wi-Fi ScanResult. The static getInstance methods choose the
 * matching constructor, and each constructor fills the same flat set of public fields. Values a
 * technology does not supply are set to -1 or null. The type constants set here drive the text
 * labels produced by toString, getNetworkType and getInterfaceTypeName.
 */
package cz.o2.mujsignal.utils.radio;

import android.net.wifi.ScanResult;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

public class Cell {

    /**
     * Values stored in INTERFACE_TYPE and mapped to names by getInterfaceTypeName.
     */
    public static final int INTERFACE_CELLULAR = 1;
    public static final int INTERFACE_WIFI = 2;
    public static final int INTERFACE_BLUETOOTH = 3;

    /**
     * Values stored in NETWORK_TYPE, set by each constructor and switched on in toString and
     * getNetworkType.
     */
    public static final int TYPE_GSM = 1;
    public static final int TYPE_UMTS = 2;
    public static final int TYPE_LTE = 3;
    public static final int TYPE_CDMA = 4;
    public static final int TYPE_WIFI = 5;

    /**
     * Identity fields are -1 where the source has no such value: PCI outside LTE, PSC for LTE and
     * CDMA, and all six for Wi-Fi. For CDMA, LAC holds the network id and MCC holds the system id.
     */
    public final int CID; //cell id
    public final int LAC; //LAC/TAC/NetworkId
    public final int MCC; //mobile country code/SystemId
    public final int MNC; //mobile network code
    public final int PCI; //LTE PCI
    public final int PSC; //UMTS PSC

    public final int INTERFACE_TYPE;

    /**
     * For cellular entries these hold the MNC and MCC as text, and capabilities is null. For Wi-Fi
     * they hold the SSID, the BSSID and the capabilities string.
     */
    public final String NETWORK_NAME;
    public final String NETWORK_ADDRESS;
    public final String NETWORK_CAPABILITIES;
    public final int NETWORK_TYPE;

    /**
     * For Wi-Fi only the dBm value is filled, from ScanResult.level; ASU and LEVEL stay -1.
     */
    public final int SIGNAL_STRENGTH_DBM;
    public final int SIGNAL_STRENGTH_LEVEL;
    public final int SIGNAL_STRENGTH_ASU;

    /**
     * Wall-clock milliseconds taken when this object is built, not when the platform made the
     * measurement.
     */
    public final long SNAPSHOT_TIME;

    /**
     * Returns null for any CellInfo subclass other than the four handled, so callers must check
     * the result.
     */
    public static Cell getInstance(CellInfo pCell) {
        if (pCell instanceof CellInfoLte) {
            return new Cell((CellInfoLte) pCell);
        } else if (pCell instanceof CellInfoGsm) {
            return new Cell((CellInfoGsm) pCell);
        } else if (pCell instanceof CellInfoWcdma) {
            return new Cell((CellInfoWcdma) pCell);
        } else if (pCell instanceof CellInfoCdma) {
            return new Cell((CellInfoCdma) pCell);
        }

        return null;
    }

    public static Cell getInstance(ScanResult pNet) {
        return new Cell(pNet);
    }

    /**
     * LTE maps the cell identity (CI) to CID and the tracking area code to LAC; PSC does not apply
     * and is -1.
     */
    protected Cell(CellInfoLte pCell) {
        CellIdentityLte cid = pCell.getCellIdentity();

        this.CID = cid.getCi();
        this.LAC = cid.getTac();
        this.MCC = cid.getMcc();
        this.MNC = cid.getMnc();
        this.PCI = cid.getPci();
        this.PSC = -1;

        this.INTERFACE_TYPE = INTERFACE_CELLULAR;
        this.NETWORK_TYPE = TYPE_LTE;
        // MNC is already assigned above, so an MNC of 1 gives the name "1" and an MCC of 230 gives
        // the address "230".
        this.NETWORK_NAME = String.valueOf(MNC);
        this.NETWORK_ADDRESS = String.valueOf(MCC);
        this.NETWORK_CAPABILITIES = null;

        CellSignalStrengthLte signalStrength = pCell.getCellSignalStrength();
        this.SIGNAL_STRENGTH_ASU = signalStrength.getAsuLevel();
        this.SIGNAL_STRENGTH_DBM = signalStrength.getDbm();
        this.SIGNAL_STRENGTH_LEVEL = signalStrength.getLevel();

        this.SNAPSHOT_TIME = System.currentTimeMillis();
    }

    /**
     * GSM reads PSC from the identity as well; PCI does not apply and is -1.
     */
    protected Cell(CellInfoGsm pCell) {
        CellIdentityGsm cid = pCell.getCellIdentity();

        this.CID = cid.getCid();
        this.LAC = cid.getLac();
        this.MCC = cid.getMcc();
        this.MNC = cid.getMnc();
        this.PSC = cid.getPsc();
        this.PCI = -1;

        this.INTERFACE_TYPE = INTERFACE_CELLULAR;
        this.NETWORK_TYPE = TYPE_GSM;
        this.NETWORK_NAME = String.valueOf(MNC);
        this.NETWORK_ADDRESS = String.valueOf(MCC);
        this.NETWORK_CAPABILITIES = null;

        CellSignalStrengthGsm signalStrength = pCell.getCellSignalStrength();
        this.SIGNAL_STRENGTH_ASU = signalStrength.getAsuLevel();
        this.SIGNAL_STRENGTH_DBM = signalStrength.getDbm();
        this.SIGNAL_STRENGTH_LEVEL = signalStrength.getLevel();

        this.SNAPSHOT_TIME = System.currentTimeMillis();
    }

    /**
     * Same field mapping as GSM, but tagged as TYPE_UMTS.
     */
    protected Cell(CellInfoWcdma pCell) {
        CellIdentityWcdma cid = pCell.getCellIdentity();

        this.CID = cid.getCid();
        this.LAC = cid.getLac();
        this.MCC = cid.getMcc();
        this.MNC = cid.getMnc();
        this.PSC = cid.getPsc();
        this.PCI = -1;

        this.INTERFACE_TYPE = INTERFACE_CELLULAR;
        this.NETWORK_TYPE = TYPE_UMTS;
        this.NETWORK_NAME = String.valueOf(MNC);
        this.NETWORK_ADDRESS = String.valueOf(MCC);
        this.NETWORK_CAPABILITIES = null;

        CellSignalStrengthWcdma signalStrength = pCell.getCellSignalStrength();
        this.SIGNAL_STRENGTH_ASU = signalStrength.getAsuLevel();
        this.SIGNAL_STRENGTH_DBM = signalStrength.getDbm();
        this.SIGNAL_STRENGTH_LEVEL = signalStrength.getLevel();
        this.SNAPSHOT_TIME = System.currentTimeMillis();
    }

    protected Cell(CellInfoCdma pCell) {
        CellIdentityCdma cid = pCell.getCellIdentity();

        // Base station id, network id and system id are placed in the CID, LAC and MCC slots.
        // Since MNC is -1, NETWORK_NAME becomes the string "-1".
        this.CID = cid.getBasestationId();
        this.LAC = cid.getNetworkId();
        this.MCC = cid.getSystemId();
        this.MNC = -1;
        this.PCI = -1;
        this.PSC = -1;

        this.INTERFACE_TYPE = INTERFACE_CELLULAR;
        this.NETWORK_TYPE = TYPE_CDMA;
        this.NETWORK_NAME = String.valueOf(MNC);
        this.NETWORK_ADDRESS = String.valueOf(MCC);
        this.NETWORK_CAPABILITIES = null;

        CellSignalStrengthCdma signalStrength = pCell.getCellSignalStrength();
        this.SIGNAL_STRENGTH_ASU = signalStrength.getAsuLevel();
        this.SIGNAL_STRENGTH_DBM = signalStrength.getDbm();
        this.SIGNAL_STRENGTH_LEVEL = signalStrength.getLevel();

        this.SNAPSHOT_TIME = System.currentTimeMillis();
    }

    /**
     * No cellular identity exists for a Wi-Fi network, so every identity field is -1.
     */
    protected Cell(ScanResult pNet) {
        this.CID = -1;
        this.LAC = -1;
        this.MCC = -1;
        this.MNC = -1;
        this.PCI = -1;
        this.PSC = -1;

        this.INTERFACE_TYPE = INTERFACE_WIFI;
        this.NETWORK_TYPE = TYPE_WIFI;
        this.NETWORK_NAME = pNet.SSID;
        this.NETWORK_ADDRESS = pNet.BSSID;
        this.NETWORK_CAPABILITIES = pNet.capabilities;
        this.SIGNAL_STRENGTH_ASU = -1;
        // The scan level is copied unchanged as the dBm value.
        this.SIGNAL_STRENGTH_DBM = pNet.level;
        this.SIGNAL_STRENGTH_LEVEL = -1;

        this.SNAPSHOT_TIME = System.currentTimeMillis();
    }

    /**
     * Output format depends on NETWORK_TYPE: CDMA omits MNC, LTE shows PCI where GSM and UMTS show
     * PSC, and an unmatched type yields an empty string.
     */
    @Override
    public String toString() {
        String rv = "";

        switch (NETWORK_TYPE) {
        case TYPE_GSM:
            rv = "GSM cell { " +
                    "CID:" + CID + ", " +
                    "LAC:" + LAC + ", " +
                    "MCC:" + MCC + ", " +
                    "MNC:" + MNC + ", " +
                    "PSC:" + PSC + "}";
            break;
        case TYPE_UMTS:
            rv = "UMTS cell { " +
                    "CID:" + CID + ", " +
                    "LAC:" + LAC + ", " +
                    "MCC:" + MCC + ", " +
                    "MNC:" + MNC + ", " +
                    "PSC:" + PSC + "}";
            break;
        case TYPE_CDMA:
            rv = "CDMA cell { " +
                    "CID:" + CID + ", " +
                    "LAC:" + LAC + ", " +
                    "MCC:" + MCC + "}";
            break;
        case TYPE_LTE:
            rv = "LTE cell { " +
                    "CID:" + CID + ", " +
                    "LAC:" + LAC + ", " +
                    "MCC:" + MCC + ", " +
                    "MNC:" + MNC + ", " +
                    "PCI:" + PCI + "}";
            break;
        case TYPE_WIFI:
            String name = NETWORK_NAME;

            // A hidden or missing SSID is printed as <UNKNOWN> instead of an empty field.
            if (name == null || name.equals("")) {
                name = "<UNKNOWN>";
            }

            rv = "WIFI cell { " +
                    "SSID:" + name + ", " +
                    "BSSID:" + NETWORK_ADDRESS + " }";
            break;
        }

        return rv;
    }

    /**
     * Maps NETWORK_TYPE to a short label, falling back to "UNKNOWN" for any unmatched value.
     */
    public String getNetworkType() {
        String rv = "";

        switch (this.NETWORK_TYPE) {
        case TYPE_GSM:
            rv = "GSM";
            break;
        case TYPE_UMTS:
            rv = "UMTS";
            break;
        case TYPE_CDMA:
            rv = "CDMA";
            break;
        case TYPE_LTE:
            rv = "LTE";
            break;
        case TYPE_WIFI:
            rv = "WIFI";
            break;
        default:
            rv = "UNKNOWN";
            break;
        }

        return rv;
    }

    public String getInterfaceTypeName() {
        return getInterfaceTypeName(INTERFACE_TYPE);
    }

    /**
     * Static so a caller can name any interface type code without a Cell; unmatched codes give
     * "UNKNOWN".
     */
    public static String getInterfaceTypeName(int pInterfaceType) {
        String rv = "";

        switch (pInterfaceType) {
        case INTERFACE_BLUETOOTH:
            rv = "BLUETOOTH";
            break;
        case INTERFACE_CELLULAR:
            rv = "CELLULAR";
            break;
        case INTERFACE_WIFI:
            rv = "WIFI";
            break;
        default:
            rv = "UNKNOWN";
        }

        return rv;
    }
}
