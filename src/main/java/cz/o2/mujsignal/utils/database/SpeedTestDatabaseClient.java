/*
 * Saves and reads speed test results. saveSpeedTest stores the location first, then writes the
 * test row and its download and upload samples in one transaction. The readers return rows newest
 * first, attaching the location under the TABLE_LOCATIONS key and, when asked, the samples under
 * TABLE_SPEED_TEST_SAMPLES. getAverageTestSpeedDl uses QueryBuilder to average download speed over
 * the chosen network types and names.
 */
package cz.o2.mujsignal.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.o2.mujsignal.utils.speedtest.SpeedTestResult;
import cz.o2.mujsignal.utils.task.SpeedTestTask;
import cz.o2.mujsignal.utils.task.SpeedTestTask.SpeedTestSample;

import static cz.o2.mujsignal.utils.database.Database.*;

public class SpeedTestDatabaseClient extends DatabaseClient
{
    public SpeedTestDatabaseClient(Context context)
    {
        super(context);
    }

    public void saveSpeedTest(SpeedTestResult test)
    {
        // location:
        if (test == null)
            return;
        // This runs before the transaction below is opened; the id it returns becomes the test
        // row's location reference.
        long locationId = saveLocation(test.getLocation());
        // db:
        SQLiteDatabase dbh = getWritableDatabase();
        dbh.beginTransaction();
        try
        {
            // save test result:
            ContentValues values = new ContentValues();
            values.put(COL_TEST_LOCATION_ID, locationId);
            values.put(COL_TEST_TIMESTAMP, test.getTimestamp());
            values.put(COL_TEST_AVG_SPEED_DL, test.getAverageSpeedDl());
            values.put(COL_TEST_AVG_SPEED_UL, test.getAverageSpeedUl());
            values.put(COL_TEST_DURATION, test.getDuration());
            values.put(COL_TEST_BYTES, test.getBytesTransferred());
            values.put(COL_TEST_INCOMPLETE, test.getIncompleteInt());
            values.put(COL_TEST_NETWORK_NAME, test.getNetworkName());
            values.put(COL_TEST_NETWORK_TYPE, test.getNetworkType());
            values.put(COL_TEST_AUTONOMOUS, test.getAutonomous());
            // The row id returned by insert links every sample row to this test.
            long testId = dbh.insert(TABLE_SPEED_TESTS, null, values);

            // save individual samples of test:
            for (SpeedTestSample sample : test.getSamplesDl())
                saveSpeedTestSample(dbh, testId, sample, SpeedTestTask.StreamType.DOWNLOAD);
            // setTransactionSuccessful is only reached when no insert threw. Otherwise
            // endTransaction rolls back the test row and all its samples together.
            for (SpeedTestSample sample : test.getSamplesUl())
                saveSpeedTestSample(dbh, testId, sample, SpeedTestTask.StreamType.UPLOAD);
            // finish:
            dbh.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Commits only if the transaction was marked successful above.
        dbh.endTransaction();
    }

    protected static void saveSpeedTestSample(SQLiteDatabase dbh, long testId, SpeedTestSample sample, SpeedTestTask.StreamType streamType)
    {
        ContentValues values = new ContentValues();
        values.put(COL_SAMPLE_TEST_ID, testId);
        values.put(COL_SAMPLE_OFFSET, sample.offset);
        values.put(COL_SAMPLE_AVG_SPEED, sample.avgSpeed);
        // The stream type is stored in its string form, which is also the first sort key in
        // getSpeedTestSamples.
        values.put(COL_SAMPLE_STREAMTYPE, String.valueOf(streamType));
        dbh.insert(TABLE_SPEED_TEST_SAMPLES, null, values);
    }

    /**
     * Returns rows strictly older than lastRecordTimestamp, newest first, so the caller can pass
     * the oldest timestamp of one page to fetch the next. A null or non-positive limit means no
     * LIMIT, and includeAutonomousTests false keeps only rows whose autonomous flag is 0.
     */
    public ResultList getSpeedTests(Long lastRecordTimestamp, Integer limit, boolean includeSamples, boolean includeAutonomousTests)
    {
        String limitClause = null;
        // build query:
        String whereClause = COL_TEST_TIMESTAMP + "<?";
        if (limit != null && limit > 0)
            limitClause = String.valueOf(limit);
        if (! includeAutonomousTests)
            whereClause += " AND " + COL_TEST_AUTONOMOUS + "=0";
        // execute:
        ResultList results = query(TABLE_SPEED_TESTS, whereClause, new String[]{String.valueOf(lastRecordTimestamp)},
                null, COL_TEST_TIMESTAMP + " DESC", limitClause);
        // attach children (locations, samples...):
        if (results != null)
        {
            for (ResultHandler result : results)
            {
                // The test row's location id is looked up and its location is stored under the
                // TABLE_LOCATIONS key. Samples are looked up by the row's "id" column.
                result.put(TABLE_LOCATIONS, getLocation(result.getInt(COL_TEST_LOCATION_ID)));
                if (includeSamples)
                    result.put(TABLE_SPEED_TEST_SAMPLES, getSpeedTestSamples(result.getInt("id")));
            }
            return results;
        }
        return null;
    }

    public ResultList getSpeedTestSamples(Integer speedTestId)
    {
        // Sorted by stream type and then by offset, so the download and upload series each come
        // out in time order. A null id gives null.
        return (speedTestId != null ? query(TABLE_SPEED_TEST_SAMPLES, COL_SAMPLE_TEST_ID + "=?",
                new String[]{String.valueOf(speedTestId)}, null, COL_SAMPLE_STREAMTYPE + " ASC, " + COL_SAMPLE_OFFSET + " ASC", null)
                : null);
    }

    public ResultHandler getLastSpeedTest()
    {
        // Ordering by timestamp in descending order makes the single returned row the newest test.
        // Only its location is attached, not its samples.
        ResultHandler result = queryOne(TABLE_SPEED_TESTS, null, null, null, COL_TEST_TIMESTAMP + " DESC");
        if (result != null)
        {
            result.put(TABLE_LOCATIONS, getLocation(result.getInt(COL_TEST_LOCATION_ID)));
        }
        return result;
    }

    public Double getAverageTestSpeedDl(String[] networkTypes, String[] networkNames)
    {
        SQLiteDatabase dbh = getReadableDatabase();
        QueryBuilder builder = new QueryBuilder();
        // Each type and each name adds to its column's IN list. For example, types {"LTE","HSPA"}
        // and names {"O2"} give "type IN (?,?) AND name IN (?)". Null arrays add no filter.
        builder.setTables(TABLE_SPEED_TESTS);
        if (networkTypes != null)
            for (String type : networkTypes)
                builder.addCondition(COL_TEST_NETWORK_TYPE, type);
        if (networkNames != null)
            for (String name : networkNames)
                builder.addCondition(COL_TEST_NETWORK_NAME, name);
        Cursor cursor = builder.query(dbh, new String[]{"AVG(" + COL_TEST_AVG_SPEED_DL +")"},
                null, null, null, null);
        Double result = null;
        // An aggregate without GROUP BY returns a single row, so the first row holds the average.
        if (cursor.moveToFirst())
            result = cursor.getDouble(0);
        cursor.close();
        return result;
    }
}
