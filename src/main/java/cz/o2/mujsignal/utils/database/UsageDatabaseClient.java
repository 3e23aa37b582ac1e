/*
 * Records per-app network traffic in SQLite and reads it back for reporting. Snapshots enter two
 * ways: saveUsageSnapshot adds each uid's byte counts into hourly buckets of the usage table
 * through saveUsageBucket, while setUsageState replaces the whole temporary table with the
 * snapshot's raw counters. getLatestUsageSnapshot and getLatestUsageState read that temporary
 * table back. The getTotal and getUsage methods then sum or list bucket rows over an inclusive
 * timestamp range. All bucket rows share the hour rounding of getBucketTimestamp, so writes and
 * range queries must use the same time scale in milliseconds.
 */
package cz.o2.mujsignal.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.o2.mujsignal.utils.usage.UsageListMode;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;
import cz.o2.mujsignal.utils.usage.UsageVolume;

import java.util.Map;

/**
 * ===========================================================================<br>
 * = Usage database functions<br>
 * ===========================================================================
 *
 */
public class UsageDatabaseClient extends DatabaseClient {

    public UsageDatabaseClient(Context context) {
        super(context);
    }

    public void saveUsageSnapshot(UsageSnapshot snapshot) {

        if (snapshot == null) return;

        // Snapshots that report themselves as not savable are dropped whole, so no bucket of that
        // snapshot is touched.
        if (snapshot.savable()) {

            for (Map.Entry<Integer, UsageVolume> volume : snapshot.entrySet()) {
                int uid                 = volume.getKey();
                UsageVolume vol         = volume.getValue();


                // The snapshot-wide timestamp and network fields go with every uid, so each app's
                // bytes land in the same hourly bucket and network key.
                saveUsageBucket(uid,
                                snapshot.timestamp,
                                vol.txBytes, vol.rxBytes,
                                snapshot.networkName,
                                snapshot.networkType,
                                snapshot.networkSubtype);

            }

        }

    }

    /**
     * Rounds to the nearest hour, not down to it. For example, 5,400,000 ms (1.5 h) gives
     * round(1.5) = 2, so 7,200,000. And 5,399,999 ms gives 1, so 3,600,000. Each bucket therefore
     * covers half an hour either side of its hour mark.
     */
    protected long getBucketTimestamp(long timestamp) {
        return (1000*3600) * Math.round(timestamp / (1000.0*3600));
    }

    public void setUsageState(UsageSnapshot snapshot) {

        if (snapshot == null) return;

        SQLiteDatabase dbh = this.getWritableDatabase();

        // The temporary table is cleared outside any transaction before the inserts, so an empty
        // snapshot leaves it empty.
        dbh.delete(Database.TABLE_USAGE_TMP, null, null);

        for (Map.Entry<Integer, UsageVolume> volume : snapshot.entrySet()) {

            try {

                int uid                 = volume.getKey();
                UsageVolume vol         = volume.getValue();

                // Each uid gets its own transaction, so a failed insert rolls back only that row
                // and the loop goes on with the rest.
                dbh.beginTransaction();

                ContentValues values = new ContentValues();
                values.put(Database.COL_USAGE_TIMESTAMP, snapshot.timestamp);
                values.put(Database.COL_USAGE_NTW_TYPE, snapshot.networkType);
                values.put(Database.COL_USAGE_NTW_SUBTYPE, snapshot.networkSubtype);
                values.put(Database.COL_USAGE_NTW_NAME, snapshot.networkName);
                // Unlike the bucket table, the raw counters are stored here, with the unrounded
                // snapshot timestamp.
                values.put(Database.COL_USAGE_RX, vol.rxBytesRaw);
                values.put(Database.COL_USAGE_TX, vol.txBytesRaw);
                values.put(Database.COL_USAGE_UID, uid);

                dbh.insert(Database.TABLE_USAGE_TMP, null, values);

                dbh.setTransactionSuccessful();

            }catch(Exception e) {

                e.printStackTrace();

            }finally {

                dbh.endTransaction();

            }

        }

    }
    /**
     * Returns one row per group, with the summed rx+tx under the total column. Groups with a zero
     * total are dropped by HAVING, and BETWEEN includes both ends of the range. The result is null
     * if the mode has no query or the query fails, and empty if nothing matches.
     */
    public ResultList getTotalUsage(UsageListMode listMode, long fromTimestamp, long toTimestamp) {

        ResultList results = null;
        String sql = null;

        switch(listMode) {
            case UID:
                // UID mode groups by uid and puts the largest totals first.
                sql = "SELECT SUM(" + Database.COL_USAGE_RX + ") + SUM(" + Database.COL_USAGE_TX + ") AS " + Database.COL_USAGE_TOTAL + ", " +
                        Database.COL_USAGE_UID +
                        " FROM " + Database.TABLE_USAGE +
                        " WHERE " + Database.COL_USAGE_TIMESTAMP + " BETWEEN ? AND ?" +
                        " GROUP BY 2" +
						" HAVING SUM(" +Database.COL_USAGE_RX + ") + SUM(" + Database.COL_USAGE_TX + ") > 0" +
                        " ORDER BY 1 DESC;";
                break;
            case NETWORK:
                // uid -100 holds the per-network totals
                sql = "SELECT SUM(" + Database.COL_USAGE_RX + ") + SUM(" + Database.COL_USAGE_TX + ") AS " + Database.COL_USAGE_TOTAL + ", " +
                        Database.COL_USAGE_NTW_NAME + ", " + Database.COL_USAGE_NTW_TYPE + ", " + Database.COL_USAGE_NTW_SUBTYPE +
                        " FROM " + Database.TABLE_USAGE +
                        " WHERE " + Database.COL_USAGE_UID + "=" + String.valueOf(-100) +
                        " AND " + Database.COL_USAGE_TIMESTAMP + " BETWEEN ? AND ?" +
                        " GROUP BY 2,3,4" +
						" HAVING SUM(" +Database.COL_USAGE_RX + ") + SUM(" + Database.COL_USAGE_TX + ") > 0" +
                        " ORDER BY 3,1 DESC;";
                break;
        }

        if (sql == null) return null;

        try {
            SQLiteDatabase dbh = this.getReadableDatabase();

            Cursor cursor = dbh.rawQuery(sql,
                  new String[]{String.valueOf(fromTimestamp), String.valueOf(toTimestamp)});

            results = new ResultList();
            if (cursor.moveToFirst()) {

                do {

                    ResultHandler result = new ResultHandler();

                    // Column indexes follow the SELECT order, and column 0 is the total in both
                    // modes.
                    result.put(Database.COL_USAGE_TOTAL, cursor.getLong(0));

                    switch (listMode) {
                        case UID:
                            result.put(Database.COL_USAGE_UID, cursor.getInt(1));
                            break;
                        case NETWORK:
                            result.put(Database.COL_USAGE_NTW_NAME, cursor.getString(1));
                            result.put(Database.COL_USAGE_NTW_TYPE, cursor.getString(2));
                            result.put(Database.COL_USAGE_NTW_SUBTYPE, cursor.getString(3));
                            break;
                    }


                    results.add(result);

                } while (cursor.moveToNext());

            }
            cursor.close();

        }catch(Exception e) {

            e.printStackTrace();
            results = null;

        }

        return results;
    }
    /**
     * Lists the stored hourly buckets of one uid in the range as timestamp, rx and tx entries. No
     * ORDER BY is given, so row order is whatever SQLite returns. On failure the result is null.
     */
    public ResultList getUsageByUid(long fromTimestamp, long toTimestamp, int uid) {

        ResultList results = null;

        try {
            SQLiteDatabase dbh = this.getReadableDatabase();

            Cursor cursor = dbh.rawQuery("SELECT " + Database.COL_USAGE_TIMESTAMP + ", " + Database.COL_USAGE_RX + ", " + Database.COL_USAGE_TX +
                    " FROM " + Database.TABLE_USAGE +
                    " WHERE " + Database.COL_USAGE_UID + "=? AND " + Database.COL_USAGE_TIMESTAMP + " BETWEEN ? AND ?;",
                    new String[]{String.valueOf(uid), String.valueOf(fromTimestamp), String.valueOf(toTimestamp)});

            results = new ResultList();
            if (cursor.moveToFirst()) {

                do {

                    ResultHandler result = new ResultHandler();

                    result.put(Database.COL_USAGE_TIMESTAMP, cursor.getLong(0));
                    result.put(Database.COL_USAGE_RX, cursor.getLong(1));
                    result.put(Database.COL_USAGE_TX, cursor.getLong(2));

                    results.add(result);

                } while (cursor.moveToNext());

            }
            cursor.close();

        }catch(Exception e) {

            e.printStackTrace();
            results = null;

        }

        return results;
    }
    /**
     * Sums rx and tx for one uid. When no rows match, SUM yields NULL, which getLong reads as 0. A
     * failed query also returns 0, so callers cannot tell the two apart.
     */
    public long getTotalUsageByUid(long fromTimestamp, long toTimestamp, int uid) {

        long total = 0L;

        try {
            SQLiteDatabase dbh = this.getReadableDatabase();

            Cursor cursor = dbh.rawQuery("SELECT SUM(" + Database.COL_USAGE_RX + ") + SUM(" + Database.COL_USAGE_TX + ") AS " + Database.COL_USAGE_TOTAL +
                            " FROM " + Database.TABLE_USAGE +
                            " WHERE " + Database.COL_USAGE_UID + "=? AND " + Database.COL_USAGE_TIMESTAMP + " BETWEEN ? AND ?;",
                    new String[]{String.valueOf(uid), String.valueOf(fromTimestamp), String.valueOf(toTimestamp)});

            if (cursor.moveToFirst()) {

                total = cursor.getLong(0);

            }
            cursor.close();

        }catch(Exception e) {

            e.printStackTrace();

        }

        return total;
    }

    public ResultHandler getLatestUsageSnapshot(int uid) {
        // Picks the newest temporary-table row for the uid by sorting on timestamp descending.
        return queryOne(Database.TABLE_USAGE_TMP, Database.COL_USAGE_UID + "=?", new String[]{String.valueOf(uid)}, null, Database.COL_USAGE_TIMESTAMP + " DESC");
    }

    public ResultList getLatestUsageState() {
        return query(Database.TABLE_USAGE_TMP, null, null, null, Database.COL_USAGE_UID + " ASC", null);
    }

    public boolean hasData() {

        // Any row at all in the usage table counts as having data, because only a non-null result
        // is checked.
        ResultHandler result = queryOne(Database.TABLE_USAGE, null, null, null, null);

        return (result != null);

    }

    /**
     * Adds the byte counts to the matching hourly bucket row, or creates that row. The key is
     * rounded timestamp, network name, type, subtype and uid. For example, tx 100 at 10:10 inserts
     * the 10:00 bucket with tx 100. A later tx 50 at 10:20 updates the same row to 150.
     */
    public void saveUsageBucket(int uid, long timestamp, long txBytes, long rxBytes, String networkName, String networkType, String networkSubtype) {

        SQLiteDatabase dbh = this.getWritableDatabase();
        try {
            // The UPDATE, the changes() check and a possible INSERT run in one transaction. This
            // way a concurrent writer cannot slip a row in between the check and the insert on
            // this connection. An exception skips setTransactionSuccessful, so endTransaction
            // rolls the whole step back.
            dbh.beginTransaction();

            int affected_rows = 0;

            // The adds are done in SQL (col = col + ?), so the existing totals are never read into
            // Java.
            String query = "    UPDATE " + Database.TABLE_USAGE +
                    "            SET     " + Database.COL_USAGE_TX + "=" + Database.COL_USAGE_TX + "+?, " +
                                          Database.COL_USAGE_RX + "=" + Database.COL_USAGE_RX +"+?" +
                            "            WHERE   " + Database.COL_USAGE_TIMESTAMP + "=?" +
                            "                    AND " + Database.COL_USAGE_NTW_NAME + "=?" +
                            "                    AND " + Database.COL_USAGE_NTW_TYPE + "=?" +
                            "                    AND " + Database.COL_USAGE_NTW_SUBTYPE + "=?" +
                            "                    AND " + Database.COL_USAGE_UID + "=?;";

            dbh.execSQL(query,
                    new String[]{
                            String.valueOf(txBytes),
                            String.valueOf(rxBytes),
                            String.valueOf(getBucketTimestamp(timestamp)),
                            String.valueOf(networkName),
                            String.valueOf(networkType),
                            String.valueOf(networkSubtype),
                            String.valueOf(uid)});

            // no bucket updated means this is the first traffic in it
            Cursor cursor = dbh.rawQuery("SELECT changes() AS affected_row_count", null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                affected_rows = cursor.getInt(0);
            }
            if (cursor != null) cursor.close();

            if (affected_rows == 0) {

                ContentValues values = new ContentValues();
                // The insert uses the same rounded timestamp as the UPDATE key, so the next call
                // for this hour finds this row.
                values.put(Database.COL_USAGE_TIMESTAMP, getBucketTimestamp(timestamp));
                values.put(Database.COL_USAGE_NTW_TYPE, networkType);
                values.put(Database.COL_USAGE_NTW_SUBTYPE, networkSubtype);
                values.put(Database.COL_USAGE_NTW_NAME, networkName);
                values.put(Database.COL_USAGE_RX, rxBytes);
                values.put(Database.COL_USAGE_TX, txBytes);
                values.put(Database.COL_USAGE_UID, uid);

                dbh.insert(Database.TABLE_USAGE, null, values);


            }
            dbh.setTransactionSuccessful();

        }catch(Exception e) {

            e.printStackTrace();

        }finally {

            dbh.endTransaction();

        }



    }

}
