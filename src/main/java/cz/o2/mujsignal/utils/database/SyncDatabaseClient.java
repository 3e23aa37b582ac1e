/*
 * Reads rows that still need syncing, in batches. Each batch holds only rows whose id is greater
 * than the last synced id, in ascending id order, with an optional limit. Speed tests, radio
 * reports, usage and calls each get their children attached under table-name keys. Calls nest
 * their radio reports, and those carry their own location and radios. Every reader returns null
 * rather than an empty list when nothing is left, so callers only need a null check.
 */
package cz.o2.mujsignal.utils.database;

import android.content.Context;

import static cz.o2.mujsignal.utils.database.Database.*;

import cz.o2.mujsignal.utils.device.AppInfoProvider;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;

public class SyncDatabaseClient extends DatabaseClient
{
    public SyncDatabaseClient(Context context)
    {
        super(context);
    }

    public ResultList getSpeedTests(Long idLastSynced)
    {
        return getSpeedTests(idLastSynced, null);
    }

    public ResultList getSpeedTests(Long idLastSynced, String limit)
    {
        // Each test row gets its location and its sample rows, in no set order, matched through
        // the sample table's test id column.
        ResultList results = getRowsToSync(TABLE_SPEED_TESTS, idLastSynced, limit);
        if (results != null && results.size() != 0)
        {
            for (ResultHandler result : results)
            {
                // attach children (locations, samples...):
                result.put(TABLE_LOCATIONS, getLocation(result.getInt(COL_TEST_LOCATION_ID)));
                result.put(TABLE_SPEED_TEST_SAMPLES, query(TABLE_SPEED_TEST_SAMPLES, COL_SAMPLE_TEST_ID + "=?",
                        new String[] {String.valueOf(result.getLong("id"))}, null, null, null));
            }
        }
        else
        {
            // An empty result is turned into null, matching the other sync readers.
            results = null;
        }
        return results;
    }

    public ResultList getRadioReports(Long idLastSynced)
    {
        return getRadioReports(idLastSynced, null);
    }

    public ResultList getRadioReports(Long idLastSynced, String limit)
    {
        ResultList results = getRowsToSync(TABLE_REPORTS, idLastSynced, limit);
        if (results != null && results.size() != 0)
        {
            for (ResultHandler result : results)
            {
                // attach children (location, radios...):
                result.put(TABLE_LOCATIONS, getLocation(result.getInt(COL_REPORT_LOCATION_ID)));
                // Radio rows are matched to the report by its "id" column, and the report's
                // location is attached as well.
                result.put(TABLE_RADIOS, query(TABLE_RADIOS, COL_RADIO_REPORT_ID + "=?",
                        new String[] {String.valueOf(result.getLong("id"))}, null, null, null));
            }
        }
        else
        {
            results = null;
        }
        return results;
    }

    public ResultList getUsage(Long idLastSynced)
    {
        return getUsage(idLastSynced, null);
    }

    public ResultList getUsage(Long idLastSynced, String limit)
    {
        ResultList results = getRowsToSync(TABLE_USAGE, idLastSynced, limit);
        if (results != null && results.size() != 0)
        {
            for (ResultHandler result : results)
            {
                // The "packages" key holds a package name from AppInfoProvider, or a fixed label
                // for the pseudo UIDs. The uid is unboxed here, so each usage row must have a UID
                // value.
                int uid = result.getInt(COL_USAGE_UID);
                // The two pseudo UIDs are matched before the package lookup and are given fixed
                // labels.
                if (uid == UsageSnapshot.TOTAL_PSEUDO_UID)
                    result.put("packages", "TOTAL_PSEUDO_UID");
                else if (uid == UsageSnapshot.TOTAL_MOBILE_PSEUDO_UID)
                    result.put("packages", "TOTAL_MOBILE_PSEUDO_UID");
                else
                    result.put("packages", AppInfoProvider.getPackageNameForUid(context, uid));
            }
        }
        else
        {
            results = null;
        }
        return results;
    }

    public ResultList getCalls(Long idLastSynced)
    {
        return getCalls(idLastSynced, null);
    }

    public ResultList getCalls(Long idLastSynced, String limit)
    {
        // sync calls:
        if (idLastSynced == null)
            idLastSynced = 0L;
        // This uses the same id paging as getRowsToSync, written out in place. A null idLastSynced
        // has already become 0, so the first sync reads every row with an id above zero.
        ResultList results = query(TABLE_CALLS, "id > ?", new String[]{String.valueOf(idLastSynced)}, null, "id ASC", limit);
        if (results != null && results.size() != 0)
        {
            // attach children (location, radio reports...):
            for (ResultHandler result : results)
            {
                result.put(TABLE_LOCATIONS, getLocation(result.getInt(COL_CALL_LOCATION_ID)));
                // Nests every radio report that has this call's id, each with its own location and
                // radios.
                result.put(TABLE_REPORTS, getCallRadioReports(result.getLong("id")));
            }
        }
        else
        {
            results = null;
        }
        return results;
    }

    protected ResultList getCallRadioReports(Long callId)
    {
        ResultList results = null;
        if (callId != null)
        {
            // Uses no ordering and no limit, so all reports tied to the call are returned.
            results = query(TABLE_REPORTS, COL_REPORT_CALL_ID + "=?", new String[] {String.valueOf(callId)});
            if (results != null && results.size() != 0)
            {
                // attach children (location, radios...):
                for (ResultHandler result : results)
                {
                    result.put(TABLE_LOCATIONS, getLocation(result.getInt(COL_REPORT_LOCATION_ID)));
                    result.put(TABLE_RADIOS, query(TABLE_RADIOS, COL_RADIO_REPORT_ID + "=?",
                        new String[] {String.valueOf(result.getLong("id"))}, null, null, null));
                }
            }
            else
            {
                // A call with no reports gets null under the TABLE_REPORTS key.
                results = null;
            }
        }
        return results;
    }

    protected ResultList getRowsToSync(String tableName, Long idLastSynced, String limit)
    {
        // sync results:
        if (idLastSynced == null)
            idLastSynced = 0L;
        // Ascending id order puts the largest returned id in the last row of the batch.
        return query(tableName, "id>?", new String[] {String.valueOf(idLastSynced)}, null, "id ASC", limit);
    }
}
