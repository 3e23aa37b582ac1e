/*
 * Reads and writes the measurement tables through the shared Database helper. It saves radio
 * reports with their cell samples, calls, call feedback and locations. A location is always
 * inserted first, in its own transaction, and its row id is stored in the report or call row.
 * Reads go through query and queryOne, which copy cursor rows into ResultHandler maps and
 * ResultList lists keyed by column name. Write failures are caught and printed, and the caller
 * sees -1 (or, for saveCall, the id it passed) instead of an exception.
 */
package cz.o2.mujsignal.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import cz.o2.mujsignal.utils.call.Call;
import cz.o2.mujsignal.utils.radio.Cell;
import cz.o2.mujsignal.utils.radio.RadioInterfaceReport;

public class DatabaseClient {

    protected Context context;
    protected Database database;

    public DatabaseClient(Context context) {

        this.context = context;
        // Every client gets the same singleton helper, so clients created from different contexts
        // share one database connection.
        this.database = Database.getInstance(context.getApplicationContext());
    }


    /*####################################################################################
     * RADIO SAMPLE
     * #################################################################################*/

    public long saveRadioReport(RadioInterfaceReport report){
        // The null call id is stored as NULL in the report's call_id column.
        return saveRadioReport(report, null);
    }

    public long saveRadioReport(RadioInterfaceReport report, Integer callId){

        // A null report, or one with no cells, writes nothing at all, not even its location, and
        // returns -1.
        if(report != null && report.size() >= 1) {

            // The location is committed in its own transaction before this one begins, so its row
            // stays even if the report below rolls back. A report without a location gets
            // location_id -1.
            long locationId = this.saveLocation(report.getLocation());
            long reportId = -1;

            SQLiteDatabase dbh = getWritableDatabase();
            // The report row and all of its sample rows commit together or not at all.
            dbh.beginTransaction();

            try {

                // reports
                ContentValues cv = new ContentValues();
                cv.put(Database.COL_REPORT_TIMESTAMP, report.TIMESTAMP);
                cv.put(Database.COL_REPORT_LOCATION_ID, locationId);
                cv.put(Database.COL_REPORT_WIFI_STATE, report.WIFI_STATE);
                cv.put(Database.COL_REPORT_WIFI_SSID, report.WIFI_SSID);
                cv.put(Database.COL_REPORT_CALL_ID, callId);

                // A failed insert throws, so no sample is stored without its report.
                reportId = dbh.insertOrThrow(Database.TABLE_REPORTS, null, cv);


                // samples
                for(Cell cell : report) {

                    ContentValues radioCv = new ContentValues();
                    radioCv.put(Database.COL_RADIO_TIMESTAMP, cell.SNAPSHOT_TIME);
                    // Each sample points at the report row just inserted, which is how
                    // getReportSamples finds them again.
                    radioCv.put(Database.COL_RADIO_REPORT_ID, reportId);
                    radioCv.put(Database.COL_RADIO_INTERFACE, cell.getInterfaceTypeName());
                    radioCv.put(Database.COL_RADIO_TYPE, cell.getNetworkType());
                    radioCv.put(Database.COL_RADIO_CID, cell.CID);
                    radioCv.put(Database.COL_RADIO_LAC, cell.LAC);
                    radioCv.put(Database.COL_RADIO_MCC, cell.MCC);
                    radioCv.put(Database.COL_RADIO_MNC, cell.MNC);
                    radioCv.put(Database.COL_RADIO_PCI, cell.PCI);
                    radioCv.put(Database.COL_RADIO_PSC, cell.PSC);
                    radioCv.put(Database.COL_RADIO_RSSI, cell.SIGNAL_STRENGTH_DBM);
                    radioCv.put(Database.COL_RADIO_ASU, cell.SIGNAL_STRENGTH_ASU);
                    radioCv.put(Database.COL_RADIO_NTW_NAME, cell.NETWORK_NAME);
                    radioCv.put(Database.COL_RADIO_NTW_ADDRESS, cell.NETWORK_ADDRESS);
                    radioCv.put(Database.COL_RADIO_NTW_CAPABILITIES, cell.NETWORK_CAPABILITIES);

                    dbh.insert(Database.TABLE_RADIOS, null, radioCv);
                }

                // Without this mark, endTransaction rolls back the report and every sample.
                dbh.setTransactionSuccessful();

            } catch (Exception e){
                e.printStackTrace();
                // the report was rolled back with its samples
                reportId = -1;
            }

            // Reached on both paths because the catch swallows the exception; it commits or rolls
            // back depending on whether setTransactionSuccessful ran.
            dbh.endTransaction();


            return reportId;
        }else{
            return -1;
        }
    }

    /**
     * Inserts a call row holding only the current time and returns its row id, or -1. saveCall can
     * later fill that row when given this id, and setCallFeedback can add feedback to it.
     */
    public long newCall() {
        long callId = -1;

        SQLiteDatabase dbh = getWritableDatabase();
        dbh.beginTransaction();

        try {

            // call
            ContentValues callCv = new ContentValues();
            callCv.put(Database.COL_CALL_TIMESTAMP, System.currentTimeMillis());
            // insert returns -1 on failure instead of throwing, so a failed insert still reaches
            // setTransactionSuccessful and yields -1.
            callId = dbh.insert(Database.TABLE_CALLS, null, callCv);
            dbh.setTransactionSuccessful();

        } catch (Exception e){
            e.printStackTrace();
        }
        dbh.endTransaction();
        return callId;
    }

    /**
     * With dbCallId of 0 or more, the existing row is updated and that id is returned. With null
     * or a negative value, a new row is inserted. For example, saveCall(call, 7L) rewrites row 7
     * and returns 7, while saveCall(call, null) might return a new id such as 8. If an exception
     * is thrown, the initial value is returned.
     */
    public long saveCall(Call call, Long dbCallId) {

        // an existing row id is returned as given, a new row's id replaces it
        long callId = (dbCallId != null) ? dbCallId : -1;
        long locationId = -1;


        // A null call writes nothing and returns -1. Otherwise a new location row is added on
        // every save, including updates.
        if(call != null) {

            // call
            locationId = this.saveLocation(call.getLocation());

            SQLiteDatabase dbh = getWritableDatabase();
            dbh.beginTransaction();

            try {

                // call
                ContentValues callCv = new ContentValues();
                callCv.put(Database.COL_CALL_ID, call.ID);
                callCv.put(Database.COL_CALL_TIMESTAMP, call.TIMESTAMP);
                callCv.put(Database.COL_CALL_CALLED, call.CALLED_PARTY);
                callCv.put(Database.COL_CALL_CALLING, call.CALLING_PARTY);
                callCv.put(Database.COL_CALL_DURATION, call.DURATION);
                callCv.put(Database.COL_CALL_DATA_USAGE, call.DATA_USAGE);
                // A null TYPE throws here; the catch stops the call from being written, and callId
                // keeps its initial value.
                callCv.put(Database.COL_CALL_TYPE, call.TYPE.toString());
                callCv.put(Database.COL_CALL_LOCATION_ID, locationId);

                if(dbCallId != null && dbCallId >= 0) {

                    // Only the columns put above are changed, so feedback already stored by
                    // setCallFeedback survives the update.
                    dbh.update(Database.TABLE_CALLS, callCv, "id=?", new String[]{String.valueOf(dbCallId)});

                }else{

                    callId = dbh.insert(Database.TABLE_CALLS, null, callCv);
                }

                dbh.setTransactionSuccessful();

            } catch (Exception e){
                e.printStackTrace();
            }
            dbh.endTransaction();
            return callId;
        }

        return -1;
    }

    /**
     * Runs without an explicit transaction. An id that matches no row updates nothing and reports
     * no error.
     */
    public void setCallFeedback(long callId, String feedback, String feedbackReason){
        SQLiteDatabase dbh = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(Database.COL_CALL_FEEDBACK, feedback);
        cv.put(Database.COL_CALL_FEEDBACK_RSN, feedbackReason);

        dbh.update(Database.TABLE_CALLS, cv, "id=?", new String[] {String.valueOf(callId)});
    }

    public void attachCallId(long callId, long reportId) {

        // A callId of -1 means there is no call to link, so the report is left unchanged. A
        // reportId that matches no row makes the update a no-op.
        if(callId != -1) {
            SQLiteDatabase dbh = getWritableDatabase();

            // reports
            ContentValues cv = new ContentValues();
            cv.put(Database.COL_REPORT_CALL_ID, callId);

            dbh.update(Database.TABLE_REPORTS, cv, "id=?", new String[] {String.valueOf(reportId)});

        }
    }


    /**
     * Takes the report with the greatest timestamp, using limit 1 through queryOne. It adds that
     * report's location map under the key "location" and, if asked, its sample list under
     * "radio_sample". It returns null when no report exists. The sample entry is null when the
     * report has no samples, because fetchAll returns null for no rows.
     */
    public ResultHandler getLatestRadioReport(boolean includeSamples){


        ResultHandler primary = queryOne(Database.TABLE_REPORTS,null, null, null, Database.COL_REPORT_TIMESTAMP + " DESC");

        if(primary != null){

            ResultHandler location = this.getLocation(primary.getInt(Database.COL_REPORT_LOCATION_ID));
            primary.put(Database.TABLE_LOCATIONS, location);


            if(includeSamples) {
                ResultList samples = this.getReportSamples(primary.getInt("id"));
                primary.put(Database.TABLE_RADIOS, samples);
            }

            return primary;
        }else{

            return null;
        }
    }

    public ResultList getReportSamples(int reportId) {

        // No order is given, so samples come back in whatever order SQLite returns them.
        return query(Database.TABLE_RADIOS,Database.COL_RADIO_REPORT_ID + "=?", new String[]{String.valueOf(reportId)});
    }



    /*####################################################################################
     * LOCATION
     * #################################################################################*/

    protected long saveLocation(Location loc){
        // The Location getters return primitive floats, which are boxed to non-null Floats, so all
        // three optional columns are filled on this path. A null location inserts nothing and
        // yields -1.
        return (loc == null) ? -1 : this.saveLocation(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getBearing(), loc.getAccuracy(), loc.getSpeed());
    }

    protected long saveLocation(double lat, double lng, double alt, Float bearing, Float accuracy, Float speed){

        long locationId = -1;

        SQLiteDatabase dbh = getWritableDatabase();

        dbh.beginTransaction();

        try{
            ContentValues cv = new ContentValues();
            cv.put(Database.COL_LOCATION_LAT, lat);
            cv.put(Database.COL_LOCATION_LNG, lng);
            cv.put(Database.COL_LOCATION_ALT, alt);
            // Any of these three values passed as null leaves its column NULL; fetch then returns
            // it as a null entry.
            if(bearing != null) cv.put(Database.COL_LOCATION_BEARING, bearing);
            if(accuracy != null) cv.put(Database.COL_LOCATION_ACCURACY, accuracy);
            if(speed != null) cv.put(Database.COL_LOCATION_SPEED, speed);

            locationId = dbh.insert(Database.TABLE_LOCATIONS, null, cv);
            dbh.setTransactionSuccessful();

        }catch (Exception e){
            e.printStackTrace();
        }

        dbh.endTransaction();

        return locationId;
    }

    public ResultHandler getLocation(Integer id){
        // Both null and -1 (the id stored when no location was saved) return null without
        // querying.
        return (id != null && id != -1) ? queryOne(Database.TABLE_LOCATIONS, "id=?", new String[]{String.valueOf(id)}) : null ;
    }

    /*####################################################################################
     * MISC. UTILITY FUNCTIONS
     * #################################################################################*/

    public boolean truncate(){

        // Clears every table in one transaction, so either all of them are emptied or none are.
        // DELETE does not reset the AUTOINCREMENT counters, so new ids continue after the highest
        // id used before.
        boolean success = false;

        SQLiteDatabase dbh = null;

        try{

            dbh = getWritableDatabase();

            dbh.beginTransaction();

            dbh.execSQL("DELETE FROM " + Database.TABLE_RADIOS + ";");
            dbh.execSQL("DELETE FROM " + Database.TABLE_CALLS + ";");
            dbh.execSQL("DELETE FROM " + Database.TABLE_LOCATIONS + ";");
            dbh.execSQL("DELETE FROM " + Database.TABLE_REPORTS + ";");
            dbh.execSQL("DELETE FROM " + Database.TABLE_SPEED_TEST_SAMPLES + ";");
            dbh.execSQL("DELETE FROM " + Database.TABLE_SPEED_TESTS + ";");
            dbh.execSQL("DELETE FROM " + Database.TABLE_USAGE + ";");
            dbh.execSQL("DELETE FROM " + Database.TABLE_USAGE_TMP + ";");

            dbh.setTransactionSuccessful();

            success = true;
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            // dbh is still null, and no transaction exists, if getWritableDatabase threw. After an
            // exception, ending the transaction without the success mark rolls back every delete.
            if(dbh != null && dbh.inTransaction())
                dbh.endTransaction();
        }

        return success;
    }

    /*####################################################################################
     * DAO HELPER FUNCTIONS
     * #################################################################################*/

    public ResultList query(String table, String selection, String[] selectionArgs) {
        // No grouping, ordering or limit is applied.
        return query(table, selection, selectionArgs, null, null, null);
    }

    public ResultList query(String table, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {

        SQLiteDatabase dbh = getReadableDatabase();
        // A null column array selects every column, so each map has all of the table's columns,
        // including id.
        Cursor cursor = dbh.query(table,null, selection, selectionArgs, groupBy, null, orderBy, limit);

        // This is null, not an empty list, when nothing matches.
        ResultList output = fetchAll(cursor);

        // The rows have already been copied into maps, so closing the cursor here leaves the
        // result usable.
        cursor.close();

        return output;
    }

    public ResultHandler queryOne(String table, String selection, String[] selectionArgs) {
        return queryOne(table, selection, selectionArgs, null, null);
    }

    public ResultHandler queryOne(String table, String selection, String[] selectionArgs, String groupBy, String orderBy) {

        SQLiteDatabase dbh = getReadableDatabase();
        // The limit of "1" means at most the first row under orderBy is read; without orderBy,
        // which row comes first is left to SQLite.
        Cursor cursor = dbh.query(table,null, selection, selectionArgs, groupBy, null, orderBy, "1");

        ResultHandler output = null;

        if(cursor.moveToFirst()){
            output = fetch(cursor);
        }

        cursor.close();

        return output;
    }

    /**
     * Returns null for an empty cursor. Otherwise it returns one map per row in cursor order. It
     * starts from the first row whatever the cursor's current position.
     */
    protected static ResultList fetchAll(Cursor cursor){

        ResultList output;
        if(!cursor.moveToFirst()){
            output = null;
        }else{
            output = new ResultList();
            do {
                output.add(fetch(cursor));
            } while (cursor.moveToNext());
        }

        return output;
    }

    /**
     * Copies the cursor's current row into a map keyed by column name. Each value is typed by how
     * SQLite stored it, not by the column's declared type: integers come back as Long, reals as
     * Double, text as String, blobs as byte arrays and NULL as null. For example, a location row
     * gives id as a Long, lat as a Double and, if unset, bearing as null.
     */
    protected static ResultHandler fetch(Cursor cursor){

        ResultHandler output = new ResultHandler();

        String[] columns = cursor.getColumnNames();

        for(String col : columns){

            int idx = cursor.getColumnIndex(col);

            switch(cursor.getType(idx)){

                case Cursor.FIELD_TYPE_STRING:
                    output.put(col, cursor.getString(idx));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    output.put(col, cursor.getBlob(idx));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    output.put(col, cursor.getDouble(idx));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    output.put(col, cursor.getLong(idx));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    output.put(col, null);
                    break;
            }
        }

        return output;
    }


    /**
     * Each method asks for the handle anew; SQLiteOpenHelper keeps the open database, and it runs
     * onCreate or onUpgrade on the first open.
     */
    protected SQLiteDatabase getReadableDatabase(){
        return this.database.getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDatabase(){
        return this.database.getWritableDatabase();
    }

}
