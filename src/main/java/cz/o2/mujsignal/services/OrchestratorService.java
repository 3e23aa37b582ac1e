package cz.o2.mujsignal.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.modules.DataSyncManager;
import cz.o2.mujsignal.modules.receiver.AlarmReceiver;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.alarm.Alarm;
import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.DatabaseClient;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.SpeedTestDatabaseClient;
import cz.o2.mujsignal.utils.device.BatteryStatus;
import cz.o2.mujsignal.utils.device.DeviceInfoProvider;

/**
 * OrchestratorService takes decisions about which services should start and when.
 */
public class OrchestratorService extends IntentService {
    /**
     * Full interval value multiplier used when the device is charging or the battery is nearly full.
     */
    public static final float INTERVAL_LEVEL_INTENSIVE = 0.25f;
    /**
     * Full interval value multiplier used when battery is in a high state.
     */
    public static final float INTERVAL_LEVEL_HIGH = 0.4f;
    /**
     * Full interval value multiplier used when battery is in a moderate state.
     */
    public static final float INTERVAL_LEVEL_MODERATE = 0.75f;
    /**
     * Full interval value multiplier.
     */
    public static final float INTERVAL_LEVEL_LOW = 1f;
    /**
     * The preference domain used with the {@link PreferenceManager}.
     */
    public static final String PREFERENCE_DOMAIN = "Orchestration";
    /**
     * Minimum time in milliseconds after which we should take another radio snapshot.
     * This should represent the lowest interval when the device is charged or battery level is high.
     */
    public static final long MIN_SNAPSHOT_AGE = 15 * DateUtils.MINUTE_IN_MILLIS;
    /**
     * Maximum time in milliseconds after which we should take another radio snapshot.
     * This should represent the highest interval when the device is non-charged and
     * battery level is low.
     */
    public static final long MAX_SNAPSHOT_AGE = DateUtils.HOUR_IN_MILLIS;
    /**
     * Shared radio diagnosis database client.
     */
    protected DatabaseClient dbh;
    /**
     * Shared speed test database client.
     */
    protected SpeedTestDatabaseClient sDbh;

    /**
     * Creates an instance of this class with the given name.
     *
     * @param name the service name
     */
    public OrchestratorService(String name) {
        super(name);
    }

    /**
     * Creates an instance of this class with a default service name.
     */
    public OrchestratorService() {
        this("OrchestratorService");
    }

    /**
     * The alarm is re-armed before the snapshot check and the sync, so the next run is scheduled
     * from the current battery state whatever happens in the later steps.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Extract the fields from the intent bundle
        BaseService.ServiceIntentSource source = (BaseService.ServiceIntentSource) intent.getSerializableExtra(BaseService.EXTRA_INTENT_SOURCE);

        // With startImmediate false, this asks AlarmReceiver to set the repeating alarm without
        // firing it at once.
        setUpAlarm(getApplicationContext());

        // Skipped when the latest radio report is younger than the current alarm interval. The
        // sync below runs either way.
        if (canTakeRadioSnapshot())
            takeRadioSnapshot(source);

        syncData();
    }

    /**
     * Starts the RadioDiag service to take a snapshot.
     *
     * @param source the source of the call (broadcast receiver, activity etc.)
     */
    protected void takeRadioSnapshot(BaseService.ServiceIntentSource source) {
        // The source is passed on so RadioDiagService can log what triggered this snapshot.
        Intent serviceIntent = new Intent(this, RadioDiagService.class);
        serviceIntent.putExtra(BaseService.EXTRA_INTENT_SOURCE, source);

        startService(serviceIntent);
    }

    /**
     * Uses the DataSyncManager to sync data.
     */
    protected void syncData() {
        DataSyncManager man = new DataSyncManager(getApplicationContext());

        man.sync();
    }

    /**
     * Determines whether we can take a radio snapshot.
     * This is based on when a previous snapshot was taken - at least the current alarm interval must have passed
     * since then.
     *
     * @return true if we can take another snapshot
     */
    protected boolean canTakeRadioSnapshot() {
        // Only the timestamp of the newest report is used here.
        ResultHandler report = getDatabaseHandler().getLatestRadioReport(false);
        boolean res = false;

        // With no stored report there is nothing to compare against, so the first snapshot is
        // always allowed.
        if (report == null) {
            LogUtil.w("TRUE (no previous report)");
            res = true;
        } else if (report.getLong(Database.COL_REPORT_TIMESTAMP) > System.currentTimeMillis() - getAlarmInterval(getApplicationContext())) {
            LogUtil.w("FALSE (previous report too recent)");
        } else {
            LogUtil.w("TRUE");
            res = true;
        }

        return res;
    }

    /**
     * Gets the maximum interval at which we can take radio snapshots.
     *
     * @param context the content context.
     * @return the maximum interval in milliseconds.
     */
    protected static float getMaxSampleInterval(Context context) {
        // MAX_SNAPSHOT_AGE is 1 hour by default.
        long maxSnapshotAge = PreferenceManager.getLongConstant(OrchestratorService.class, context, "MAX_SNAPSHOT_AGE");
        // The preference is stored as a string and parsed with Float.valueOf, which throws
        // NumberFormatException for non-numeric text. When the preference is unset, the constant
        // is the default.
        float res = Float.valueOf(PreferenceManager.getString(context, context.getString(R.string.pref_max_snapshot_interval_key), String.valueOf(maxSnapshotAge)));

        // A user value below the constant is raised to it. For example, a preference of 600000
        // with a constant of 3600000 returns 3600000.
        return Math.max(res, maxSnapshotAge);
    }

    /**
     * Gets the minimum interval at which we can take radio snapshots.
     *
     * @param context the content context.
     * @return the minimum interval in milliseconds.
     */
    protected static float getMinSampleInterval(Context context) {
        // The default comes from MIN_SNAPSHOT_AGE, which is 15 minutes (900000 ms).
        long minSnapshotAge = PreferenceManager.getLongConstant(OrchestratorService.class, context, "MIN_SNAPSHOT_AGE");
        float res = Float.valueOf(PreferenceManager.getString(context, context.getString(R.string.pref_min_snapshot_interval_key), String.valueOf(minSnapshotAge)));

        // The minimum is also clamped from below, so it is never less than its constant.
        return Math.max(res, minSnapshotAge);
    }

    /**
     * Gets the database handler instance for radio reports.
     *
     * @return the database handler instance for radio reports.
     */
    protected DatabaseClient getDatabaseHandler() {
        return getDatabaseHandler(null);
    }

    /**
     * Gets either the radio report or speed test database handler instance.
     *
     * @param cls the type. {@code SpeedTestDatabaseClient} for speed test database client,
     *            anything else for radio report database client.
     * @return the database handler.
     */
    protected DatabaseClient getDatabaseHandler(Class cls) {
        // Both clients are created lazily on first use and then reused for the life of this
        // service instance.
        if (cls == SpeedTestDatabaseClient.class) {
            if (sDbh == null)
                sDbh = new SpeedTestDatabaseClient(this);

            return sDbh;
        } else {
            if (dbh == null)
                dbh = new DatabaseClient(this);

            return dbh;
        }
    }

    /**
     * Sets the alarm for this class in case it hasn't been set yet.
     *
     * @param context the content context
     */
    public static void setUpAlarm(Context context) {
        setUpAlarm(context, false);
    }

    /**
     * Resets the alarm for this class.
     *
     * @param startImmediate whether to start the alarm immediately after creating it.
     * @param context        the content context
     */
    public static void setUpAlarm(Context context, boolean startImmediate) {
        // The application context is passed on so the alarm does not keep a reference to a
        // short-lived context.
        AlarmReceiver.setUpAlarm(context.getApplicationContext(),
                new Alarm(
                        Alarm.Type.REPEATING,
                        getAlarmInterval(context),
                        AlarmReceiver.OnReceiveAction.START_ORCHESTRATOR.toString()
                ),
                startImmediate
        );
    }

    /**
     * Cancels the alarm for this service.
     *
     * @param context the content context.
     */
    public static void cancelAlarm(Context context) {
        // The Alarm is rebuilt with the same type, interval and action as in setUpAlarm. The
        // interval is recomputed from the current battery state when this is called.
        AlarmReceiver.cancelAlarm(context.getApplicationContext(),
                new Alarm(
                        Alarm.Type.REPEATING,
                        getAlarmInterval(context),
                        AlarmReceiver.OnReceiveAction.START_ORCHESTRATOR.toString()
                )
        );
    }

    /**
     * Gets the interval until the next alarm should occur for this service.
     * This takes into account battery status (if the device is charging or if battery is at a high level, more frequent sampling will be used.
     * If battery is low, less frequent sampling will happen), although the most frequent interval is still limited
     * by the minimum sample interval.
     *
     * @param context the content context
     * @return the alarm interval in milliseconds.
     */
    protected static int getAlarmInterval(Context context) {
        float maxInterval = getMaxSampleInterval(context);
        float minInterval = getMinSampleInterval(context);
        // The default level, LOW, applies when the battery is at or below 0.2 and not charging.
        int targetInterval = Math.round(PreferenceManager.getFloatConstant(OrchestratorService.class, context, "INTERVAL_LEVEL_LOW") * maxInterval);
        BatteryStatus bs = DeviceInfoProvider.getBatteryStatus(context.getApplicationContext());

        // Worked example with the default max of 3600000 ms: full or charging gives 0.25 × 3600000
        // = 900000 (15 min). A level above 0.9 also gives 900000. Above 0.4 gives 0.4 × 3600000 =
        // 1440000 (24 min). Above 0.2 gives 2700000 (45 min). At or below 0.2 it stays 3600000.
        if (bs.isFullOrCharging()) {
            targetInterval = Math.round(PreferenceManager.getFloatConstant(OrchestratorService.class, context, "INTERVAL_LEVEL_INTENSIVE") * maxInterval);
        } else {
            if (bs.getLevel() > BatteryStatus.LEVEL_HIGH)
                targetInterval = Math.round(PreferenceManager.getFloatConstant(OrchestratorService.class, context, "INTERVAL_LEVEL_INTENSIVE") * maxInterval);
            else if (bs.getLevel() > BatteryStatus.LEVEL_MODERATE)
                targetInterval = Math.round(PreferenceManager.getFloatConstant(OrchestratorService.class, context, "INTERVAL_LEVEL_HIGH") * maxInterval);
            else if (bs.getLevel() > BatteryStatus.LEVEL_LOW)
                targetInterval = Math.round(PreferenceManager.getFloatConstant(OrchestratorService.class, context, "INTERVAL_LEVEL_MODERATE") * maxInterval);
        }

        // The result never drops below the minimum sample interval. With the defaults, the
        // INTENSIVE 15 min exactly meets the 15 min floor.
        return Math.round(Math.max(targetInterval, minInterval));
    }
}
