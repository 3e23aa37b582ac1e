/*
 * Records data usage snapshots in the usage database on a worker thread, deciding per intent
 * whether a snapshot is due. Shutdown and connectivity sources or a force flag always take one;
 * otherwise needsSnapshot checks the age of the newest total snapshot. takeSnapshot saves a
 * snapshot and then refreshes the usage state record. The static methods schedule or cancel the
 * repeating alarm that starts this service through AlarmReceiver.
 */
package cz.o2.mujsignal.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import cz.o2.mujsignal.modules.receiver.AlarmReceiver;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.alarm.Alarm;
import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.DatabaseClient;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;

/**
 * Data usage collector service.
 * Persists data usage snapshots and keeps the usage state record up to date.
 * A usage snapshot is always taken on shutdown and on connectivity changes.
 */
public class DataUsageCollectorService extends IntentService {

    /**
     * Created lazily by getDatabaseHandler and reused for every later database call.
     */
    protected UsageDatabaseClient uDbh;

    /**
     * 10 * 60 * 1000 = 600000 ms between alarm runs; cast to int for the alarm, which this value
     * fits.
     */
    public static final long SNAPSHOT_INTERVAL = 10 * 60 * 1000;
    /**
     * A new snapshot is skipped while the newest one is younger than this.
     */
    public static final long MIN_USAGE_SNAPSHOT_INTERVAL = 10 * 60 * 1000;
    public static final long MAX_USAGE_SNAPSHOT_INTERVAL = 30 * 60 * 1000;

    public static final String EXTRA_FORCE_SNAPSHOT = "ForceSnapshot";

    public static final String PREFERENCE_DOMAIN = "DataUsage";

    /**
     * The system instantiates the service through this no-argument constructor, which names the
     * worker thread.
     */
    public DataUsageCollectorService() {
        this("DataUsageCollectorService");
    }

    public DataUsageCollectorService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Without the extra the source is null, matching no case, so the force flag and
        // needsSnapshot decide.
        BaseService.ServiceIntentSource intentSource =
                (BaseService.ServiceIntentSource) intent.getSerializableExtra(BaseService.EXTRA_INTENT_SOURCE);
        boolean forceSnapshot = intent.getBooleanExtra(DataUsageCollectorService.EXTRA_FORCE_SNAPSHOT, false);

        LogUtil.d("DataUsageCollectorService.onStartCommand(" + intentSource + ")");

        if (BaseService.ServiceIntentSource.SHUTDOWNRECEIVER.equals(intentSource))
            // always do a usage snapshot on shutdown
            takeSnapshot();
        // connectivity receiver always triggers a snapshot
        else if
                (
                BaseService.ServiceIntentSource.CONNECTIVITYRECEIVER.equals(intentSource)
                        || forceSnapshot
                        || needsSnapshot()
                ) {
            takeSnapshot();
        }
    }

    public static void setUpAlarm(Context context) {
        setUpAlarm(context, false);
    }

    public static void setUpAlarm(Context context, boolean runImmediately) {
        // Built with the same type, interval and action as in cancelAlarm so that both describe
        // the same alarm.
        Alarm alarm = new Alarm(
                Alarm.Type.REPEATING,
                (int) PreferenceManager.getLongConstant(DataUsageCollectorService.class, context, "SNAPSHOT_INTERVAL"),
                AlarmReceiver.OnReceiveAction.START_DATA_USAGE_COLLECTOR.toString());
        AlarmReceiver.setUpAlarm(context.getApplicationContext(), alarm, runImmediately);
    }

    public static void cancelAlarm(Context context) {
        Alarm alarm = new Alarm(
                Alarm.Type.REPEATING,
                (int) PreferenceManager.getLongConstant(DataUsageCollectorService.class, context, "SNAPSHOT_INTERVAL"),
                AlarmReceiver.OnReceiveAction.START_DATA_USAGE_COLLECTOR.toString());
        AlarmReceiver.cancelAlarm(context.getApplicationContext(), alarm);
    }

    protected void takeSnapshot() {
        LogUtil.d("DataUsageCollectorService.takeSnapshot()");
        UsageSnapshot snapshot = new UsageSnapshot(getApplicationContext());
        ((UsageDatabaseClient) getDatabaseHandler()).saveUsageSnapshot(snapshot);
        // The state record is refreshed after every saved snapshot.
        setUsageState();
    }

    protected void setUsageState() {
        UsageSnapshot snState = new UsageSnapshot(getApplicationContext(), false);
        ((UsageDatabaseClient) getDatabaseHandler()).setUsageState(snState);
    }

    protected boolean needsSnapshot() {
        // get latest usage snapshot
        boolean needsSnapshot = false;
        ResultHandler latestSnapshot =
                ((UsageDatabaseClient) getDatabaseHandler()).getLatestUsageSnapshot(UsageSnapshot.TOTAL_PSEUDO_UID);

        // With no earlier total snapshot only the state is written as a baseline and false is
        // returned, so the first run stores no snapshot unless forced.
        if (latestSnapshot == null) {
            LogUtil.w("DataUsageCollectorService.needsSnapshot: FALSE (no previous snapshot found, establishing baseline)");
            setUsageState();
        }
        // snapshot from the very recent past, no need for new one
        else if (latestSnapshot.getLong(Database.COL_USAGE_TIMESTAMP) >
                System.currentTimeMillis() - PreferenceManager.getLongConstant(this.getClass(), this, "MIN_USAGE_SNAPSHOT_INTERVAL")) {
            // Example: with 600000 ms, a snapshot taken 300000 ms ago is too recent; one taken
            // 700000 ms ago falls through to true.
            LogUtil.w("DataUsageCollectorService.needsSnapshot: FALSE (previous snapshot too recent)");
        }
        // usage snapshot probably too old
        else {
            LogUtil.w("DataUsageCollectorService.needsSnapshot: TRUE (previous snapshot probably too old)");
            needsSnapshot = true;
        }

        return needsSnapshot;
    }

    protected DatabaseClient getDatabaseHandler() {
        if (uDbh == null)
            uDbh = new UsageDatabaseClient(this);

        return uDbh;
    }

}
