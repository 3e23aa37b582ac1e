/*
 * On a broadcast, calls the static setUpAlarm of both the orchestrator and the data usage
 * collector services, passing true to each.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.Context;
import android.content.Intent;

import cz.o2.mujsignal.services.DataUsageCollectorService;
import cz.o2.mujsignal.services.OrchestratorService;

public class RebootReceiver extends TermsAwareWakefulBroadcastReceiver {
    @Override
    public void onHandleBroadcast(Context context, Intent intent) {
        OrchestratorService.setUpAlarm(context, true);
        DataUsageCollectorService.setUpAlarm(context, true);
    }
}
