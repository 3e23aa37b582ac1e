/*
 * On each battery broadcast, starts the orchestrator service only if the battery is full or
 * charging, or at least at LEVEL_MODERATE. The state is read from DeviceInfoProvider, not from the
 * intent.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.Context;
import android.content.Intent;

import cz.o2.mujsignal.services.BaseService;
import cz.o2.mujsignal.services.OrchestratorService;
import cz.o2.mujsignal.utils.device.BatteryStatus;
import cz.o2.mujsignal.utils.device.DeviceInfoProvider;

public class BatteryStateReceiver extends TermsAwareWakefulBroadcastReceiver {
    @Override
    public void onHandleBroadcast(Context context, Intent intent) {

        BatteryStatus bs = DeviceInfoProvider.getBatteryStatus(context.getApplicationContext());
        if (bs.isFullOrCharging() || (bs.getLevel() >= BatteryStatus.LEVEL_MODERATE)) {
            startAssistService(context);
        }


    }

    protected void startAssistService(Context context) {
        Intent i = new Intent(context, OrchestratorService.class);
        i.putExtra(BaseService.EXTRA_INTENT_SOURCE, BaseService.ServiceIntentSource.BATTERYMANAGER);
        // Uses startService, not startWakefulService, so no wake lock is taken for this start.
        context.startService(i);
    }


}
