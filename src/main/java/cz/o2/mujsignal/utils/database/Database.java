/*
 * Defines the SQLite schema for the app's measurement data and opens it through a single shared
 * SQLiteOpenHelper. The data covers radio reports with their per-cell samples, speed tests with
 * their samples, locations, per-app data usage and calls. The public name constants are used both
 * by onCreate here and by the queries in DatabaseClient, which obtains the helper through
 * getInstance. A new install gets the full current schema from onCreate. An existing database with
 * a lower stored version is brought up to date by onUpgrade.
 */
package cz.o2.mujsignal.utils.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {

    /**
     * Name of the database file; changing it makes the helper open a new, empty file and leave the
     * old data behind.
     */
    private static final String DB_NAME = "cz.o2.mujsignal.db";
    private static final int DB_VERSION = 4; // increment every time db scheme is changed.

    /**
     * Shared helper created lazily by getInstance; every DatabaseClient uses this same object.
     */
    private static Database mInstance = null;


    /**
     * Table and column names are plain constants joined into SQL strings. Renaming one changes the
     * schema only for databases built by onCreate afterwards. Existing files keep the old name
     * unless onUpgrade alters them.
     */
    public static String TABLE_REPORTS = "radio_report";

    public static String COL_REPORT_TIMESTAMP = "timestamp";
    /**
     * Holds the id of a row in the location table, or -1 when a report was saved without a
     * location.
     */
    public static String COL_REPORT_LOCATION_ID = "location_id";
    public static String COL_REPORT_WIFI_STATE = "wifi_state";
    public static String COL_REPORT_WIFI_SSID = "wifi_ssid";
    /**
     * Holds whatever call id was given when the report was saved or later attached, or NULL when
     * none was given.
     */
    public static String COL_REPORT_CALL_ID = "call_id";

    public static String TABLE_RADIOS = "radio_sample";

    public static String COL_RADIO_TIMESTAMP = "timestamp";
    /**
     * Links a sample to the id of its row in radio_report, so a report's samples are read back
     * with report_id = that id.
     */
    public static String COL_RADIO_REPORT_ID = "report_id";

    public static String COL_RADIO_INTERFACE = "interface_type";
    public static String COL_RADIO_TYPE = "network_type";
    public static String COL_RADIO_CID = "cid";
    public static String COL_RADIO_LAC = "lac";
    public static String COL_RADIO_MCC = "mcc";
    /**
     * The value behind this constant is the column name "lnc"; queries must use the constant
     * rather than a name guessed from it.
     */
    public static String COL_RADIO_MNC = "lnc";
    public static String COL_RADIO_PCI = "pci";
    public static String COL_RADIO_PSC = "psc";
    /**
     * DatabaseClient fills this column with the cell's strength in dBm, and the asu column with
     * the ASU value.
     */
    public static String COL_RADIO_RSSI = "rssi";
    public static String COL_RADIO_ASU = "asu";
    public static String COL_RADIO_NTW_NAME = "network_name";
    public static String COL_RADIO_NTW_ADDRESS = "network_address";
    public static String COL_RADIO_NTW_CAPABILITIES = "network_capabilities";



    /**
     * Holds speed test results; the incomplete and autonomous values are stored as INT columns.
     */
    public static String TABLE_SPEED_TESTS = "speed_test";

    public static String COL_TEST_LOCATION_ID = "location_id";
    public static String COL_TEST_TIMESTAMP = "timestamp";
    public static String COL_TEST_AVG_SPEED_DL = "avg_speed_dl";
    public static String COL_TEST_AVG_SPEED_UL = "avg_speed_ul";
    public static String COL_TEST_DURATION = "duration";
    public static String COL_TEST_BYTES = "bytes";
    public static String COL_TEST_NETWORK_TYPE = "ntw_type";
    public static String COL_TEST_NETWORK_NAME = "ntw_name";
    public static String COL_TEST_INCOMPLETE = "incomplete";
    public static String COL_TEST_LAC = "lac";
    public static String COL_TEST_CID = "cid";
    public static String COL_TEST_AUTONOMOUS = "autonomous";

    public static String TABLE_SPEED_TEST_SAMPLES = "speed_test_snapshot";

    public static String COL_SAMPLE_TEST_ID = "test_id";
    public static String COL_SAMPLE_OFFSET = "offset_ms";
    public static String COL_SAMPLE_AVG_SPEED = "avg_speed";
    public static String COL_SAMPLE_STREAMTYPE = "stream_type";



    /**
     * Each stored fix gets its own row; reports and calls refer to it by id.
     */
    public static String TABLE_LOCATIONS = "location";

    public static String COL_LOCATION_LAT = "lat";
    public static String COL_LOCATION_LNG = "lng";
    public static String COL_LOCATION_ALT = "alt";
    public static String COL_LOCATION_BEARING = "bearing";
    public static String COL_LOCATION_ACCURACY = "accuracy";
    public static String COL_LOCATION_SPEED = "speed";



    /**
     * Both usage tables are built from the same column constants and have the same columns; only
     * the main table gets indexes.
     */
    public static String TABLE_USAGE = "usage";
    public static String TABLE_USAGE_TMP = "usage_tmp";

    public static String COL_USAGE_TIMESTAMP = "timestamp";
    public static String COL_USAGE_NTW_TYPE = "ntw_type";
    public static String COL_USAGE_NTW_SUBTYPE = "ntw_subtype";
    public static String COL_USAGE_NTW_NAME = "ntw_name";
    public static String COL_USAGE_UID = "uid";
    public static String COL_USAGE_TX = "txBytes";
    public static String COL_USAGE_RX = "rxBytes";
    public static String COL_USAGE_TOTAL = "totalBytes";


    public static String TABLE_CALLS = "call";

    /**
     * A column separate from the table's own id primary key; DatabaseClient fills it from the Call
     * object's ID.
     */
    public static String COL_CALL_ID = "call_id";
    public static String COL_CALL_TIMESTAMP = "timestamp";
    public static String COL_CALL_CALLING = "calling_party";
    public static String COL_CALL_CALLED = "called_party";
    public static String COL_CALL_DURATION = "duration";
    public static String COL_CALL_DATA_USAGE = "data_usage";
    public static String COL_CALL_TYPE = "type";
    public static String COL_CALL_LOCATION_ID = "location_id";
    public static String COL_CALL_FEEDBACK = "feedback";
    public static String COL_CALL_FEEDBACK_RSN = "feedback_rsn";



protected Context context;

    private Database(Context context) {
        super(context, DB_NAME, null, DB_VERSION);


        this.context = context;
    }

    /**
     * Synchronized, so two threads cannot each create a helper. Only the first caller's
     * application context is used; later contexts are ignored.
     */
    public static synchronized Database getInstance(Context context){

        // The application context is kept rather than the given one, so the singleton does not
        // hold on to an activity or service.
        if(mInstance == null) mInstance = new Database(context.getApplicationContext());

        return mInstance;
    }

    /**
     * SQLiteOpenHelper runs this only when the file has no schema yet. It creates the whole
     * version-4 schema, network_capabilities included, so onUpgrade is not called for a fresh
     * database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REPORTS + " (  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_REPORT_TIMESTAMP + " INT, " +
                COL_REPORT_LOCATION_ID + " INT, " +
                COL_REPORT_CALL_ID + " INT, " +
                COL_REPORT_WIFI_STATE + " TEXT, " +
                COL_REPORT_WIFI_SSID + " TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RADIOS + " (  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_RADIO_TIMESTAMP + " INT, " +
                COL_RADIO_REPORT_ID + " INT, " +
                COL_RADIO_INTERFACE + " TEXT, " +
                COL_RADIO_TYPE + " TEXT, " +
                COL_RADIO_CID + " INT, " +
                COL_RADIO_LAC + " INT, " +
                COL_RADIO_MCC + " INT, " +
                COL_RADIO_MNC + " INT, " +
                COL_RADIO_PCI + " INT, " +
                COL_RADIO_PSC + " INT, " +
                COL_RADIO_RSSI + " INT, " +
                COL_RADIO_ASU + " INT, " +
                COL_RADIO_NTW_NAME + " TEXT, " +
                COL_RADIO_NTW_ADDRESS + " TEXT, " +
                COL_RADIO_NTW_CAPABILITIES + " TEXT );");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SPEED_TESTS + " (  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_TEST_LOCATION_ID + " INT, " +
                COL_TEST_TIMESTAMP + " INT, " +
                COL_TEST_AVG_SPEED_DL + " REAL, " +
                COL_TEST_AVG_SPEED_UL + " REAL, " +
                COL_TEST_DURATION + " INT, " +
                COL_TEST_BYTES + " INT, " +
                COL_TEST_NETWORK_TYPE + " TEXT, " +
                COL_TEST_NETWORK_NAME + " TEXT, " +
                COL_TEST_INCOMPLETE + " INT, " +
                COL_TEST_AUTONOMOUS + " INT, " +
                COL_TEST_LAC + " INT, " +
                COL_TEST_CID + " INT  );");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SPEED_TEST_SAMPLES + " (  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_SAMPLE_TEST_ID + " INT, " +
                COL_SAMPLE_OFFSET + " INT, " +
                COL_SAMPLE_AVG_SPEED + " REAL, " +
                COL_SAMPLE_STREAMTYPE + " TEXT );");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LOCATIONS + " (  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_LOCATION_LAT + " REAL, " +
                COL_LOCATION_LNG + " REAL, " +
                COL_LOCATION_ALT + " REAL, " +
                COL_LOCATION_BEARING + " REAL, " +
                COL_LOCATION_ACCURACY + " REAL, " +
                COL_LOCATION_SPEED + " REAL );");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_USAGE + " (  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_USAGE_TIMESTAMP + " INT, " +
                COL_USAGE_NTW_TYPE + " TEXT, " +
                COL_USAGE_NTW_SUBTYPE + " TEXT, " +
                COL_USAGE_NTW_NAME + " TEXT, " +
                COL_USAGE_UID + " INT, " +
                COL_USAGE_RX + " INT, " +
                COL_USAGE_TX + " INT );");

        // The index name is quoted because it contains a dot. There is no IF NOT EXISTS, so this
        // relies on onCreate running only on an empty database.
        db.execSQL("CREATE INDEX '" + TABLE_USAGE + "." + COL_USAGE_TIMESTAMP + "' ON  " + TABLE_USAGE + " (" + COL_USAGE_TIMESTAMP + ");");

        // Composite index over timestamp, network type, subtype, name and uid, in that order, so
        // lookups that group usage by these fields can use it.
        db.execSQL("CREATE INDEX '" + TABLE_USAGE + ".bucket' ON  " + TABLE_USAGE + " (" +
                COL_USAGE_TIMESTAMP + ", " +
                COL_USAGE_NTW_TYPE + ", " +
                COL_USAGE_NTW_SUBTYPE + ", " +
                COL_USAGE_NTW_NAME + ", " +
                COL_USAGE_UID +
                ");");

        // Same columns as the usage table but without indexes.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_USAGE_TMP + " (  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_USAGE_TIMESTAMP + " INT, " +
                COL_USAGE_NTW_TYPE + " TEXT, " +
                COL_USAGE_NTW_SUBTYPE + " TEXT, " +
                COL_USAGE_NTW_NAME + " TEXT, " +
                COL_USAGE_UID + " INT, " +
                COL_USAGE_RX + " INT, " +
                COL_USAGE_TX + " INT );");

        // call log
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CALLS + " (  id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_CALL_ID + " INT, " +
                COL_CALL_TIMESTAMP + " INT, " +
                COL_CALL_CALLING + " TEXT, " +
                COL_CALL_CALLED + " TEXT, " +
                COL_CALL_DURATION + " INT, " +
                COL_CALL_DATA_USAGE + " INT, " +
                COL_CALL_TYPE + " TEXT, " +
                COL_CALL_LOCATION_ID + " INT, " +
                COL_CALL_FEEDBACK + " TEXT, " +
                COL_CALL_FEEDBACK_RSN + " TEXT );");

    }

    /**
     * Called when the stored version is below DB_VERSION. Each schema change needs its own guarded
     * block here, so that databases at every older version reach the current one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A database stored at version 3 (or any earlier one) opened with DB_VERSION 4 takes this
        // branch and gains the network_capabilities column; no other table is changed for them.
        if(oldVersion <= 3){


            // network_capabilities -------------------------------
            db.execSQL("ALTER TABLE " + TABLE_RADIOS + " ADD COLUMN " + COL_RADIO_NTW_CAPABILITIES + " TEXT;");

        }


    }
}
