/*
 * On every broadcast it gets, starts the orchestrator service tagged with the Wi-Fi scan results
 * source. It uses startService, so no wake lock is taken.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.Context;
import android.content.Intent;

import cz.o2.mujsignal.services.BaseService;
import cz.o2.mujsignal.services.OrchestratorService;

public class WifiScanResultsReceiver extends TermsAwareWakefulBroadcastReceiver {
    @Override
    public void onHandleBroadcast(Context context, Intent intent) {
        Intent i = new Intent(context, OrchestratorService.class);
        i.putExtra(BaseService.EXTRA_INTENT_SOURCE, BaseService.ServiceIntentSource.WIFISCANRESULTSRECEIVER);
        context.startService(i);
    }
}
