/*
 * Handles scheduled alarm broadcasts and sets those alarms up or cancels them. When an alarm
 * fires, the receiver first stores the current time for that alarm in shared preferences. It then
 * starts the orchestrator service or the data usage collector service, chosen by the intent
 * action, while holding a wake lock. The static setUpAlarm and cancelAlarm methods build the same
 * broadcast PendingIntent: the same target class, action and request code. That lets a cancel
 * match an alarm scheduled earlier. The Alarm object goes along as a parcelable extra under
 * EXTRA_ALARM, and onHandleBroadcast reads it back from there.
 */
package cz.o2.mujsignal.modules.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.services.BaseService;
import cz.o2.mujsignal.services.DataUsageCollectorService;
import cz.o2.mujsignal.services.OrchestratorService;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.alarm.Alarm;

public class AlarmReceiver extends TermsAwareWakefulBroadcastReceiver {

    protected static final String EXTRA_ALARM = "Alarm";

    @Override
    public void onHandleBroadcast(Context context, Intent serviceIntent) {

        // Null when the intent has no such extra. In that case no run time is recorded, but the
        // action checks below still run.
        Alarm alarm = serviceIntent.getParcelableExtra(EXTRA_ALARM);

        LogUtil.w(String.valueOf(alarm));

        if (alarm != null) {
            setLastAlarmRun(context, alarm);
        }

        // The action comes from alarm.ACTION in setUpAlarm, so it must equal one of the enum names
        // for any service to start. An action that matches neither name starts nothing.
        if (OnReceiveAction.START_ORCHESTRATOR.toString().equals(serviceIntent.getAction())) {
            startOrchestrator(context);
        }

        if (OnReceiveAction.START_DATA_USAGE_COLLECTOR.toString().equals(serviceIntent.getAction())) {
            startDataUsageCollector(context);
        }
    }

    public enum OnReceiveAction {
        START_ORCHESTRATOR,
        START_DATA_USAGE_COLLECTOR
    }

    protected void startOrchestrator(Context context) {

        LogUtil.d("");

        Intent intent = new Intent(context.getApplicationContext(), OrchestratorService.class);
        intent.putExtra(BaseService.EXTRA_INTENT_SOURCE, BaseService.ServiceIntentSource.ALARMMANAGER);
        // The wake lock taken here is released only when the service passes this intent to
        // WakefulBroadcastReceiver.completeWakefulIntent.
        startWakefulService(context, intent);
    }

    protected void startDataUsageCollector(Context context) {

        LogUtil.d("");

        Intent intent = new Intent(context.getApplicationContext(), DataUsageCollectorService.class);
        intent.putExtra(BaseService.EXTRA_INTENT_SOURCE, BaseService.ServiceIntentSource.ALARMMANAGER);
        startWakefulService(context, intent);
    }

    public static void setUpAlarm(Context context, Alarm alarm) {
        setUpAlarm(context, alarm, false);
    }

    /**
     * The first trigger is one INTERVAL from now, or 250 ms from now when startImmediate is true.
     * For example, with INTERVAL 3600000 the first trigger is one hour away. Cancelling first
     * drops any alarm already set for a matching PendingIntent. FLAG_UPDATE_CURRENT replaces that
     * PendingIntent's extras with this alarm. RTC alarms do not wake the device, and inexact
     * repeating lets the system batch triggers.
     */
    public static void setUpAlarm(Context context, Alarm alarm, boolean startImmediate) {

        Intent alarmReceiverIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        alarmReceiverIntent.setAction(alarm.ACTION);
        alarmReceiverIntent.putExtra(EXTRA_ALARM, alarm);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alarm.REQUEST_CODE, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Trigger after one INTERVAL (normally), or almost at once when starting immediately
        long startTime = System.currentTimeMillis() + 250;

        if (startImmediate == false) {
            startTime = System.currentTimeMillis() + alarm.INTERVAL;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.RTC, startTime, alarm.INTERVAL, pendingIntent);

        LogUtil.w(alarm.toString() + ", " + String.valueOf(startImmediate) + " start at " + Presentation.formatDateTime(context, startTime));
    }


    /**
     * The PendingIntent only matches a scheduled one if the action, target and REQUEST_CODE are
     * the same as in setUpAlarm. Extras are not part of intent matching.
     */
    public static void cancelAlarm(Context context, Alarm alarm) {
        Intent alarmReceiverIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        alarmReceiverIntent.setAction(alarm.ACTION);
        alarmReceiverIntent.putExtra(EXTRA_ALARM, alarm);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alarm.REQUEST_CODE, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        LogUtil.w(alarm.toString() + " cancelled");
    }

    /**
     * Returns Long.MAX_VALUE when no run has been stored under this alarm's hashKey.
     */
    protected static long getLastAlarmRun(Context context, Alarm alarm) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sync_pref_file), Context.MODE_PRIVATE);
        return sharedPref.getLong(alarm.hashKey(), Long.MAX_VALUE);
    }

    /**
     * Alarms that share a hashKey overwrite each other's time. commit writes synchronously before
     * the receiver goes on to start a service.
     */
    protected static void setLastAlarmRun(Context context, Alarm alarm) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sync_pref_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(alarm.hashKey(), System.currentTimeMillis());
        editor.commit();
    }
}
