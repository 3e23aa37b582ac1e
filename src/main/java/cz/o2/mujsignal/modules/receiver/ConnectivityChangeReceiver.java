/*
 * On every broadcast it gets, starts DataUsageCollectorService tagged with the connectivity
 * receiver source. The intent's contents are not checked. It uses startService, so no wake lock is
 * taken.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.Context;
import android.content.Intent;

import cz.o2.mujsignal.services.BaseService;
import cz.o2.mujsignal.services.DataUsageCollectorService;

public class ConnectivityChangeReceiver extends TermsAwareWakefulBroadcastReceiver {

    @Override
    public void onHandleBroadcast(Context context, Intent intent) {
        Intent i = new Intent(context, DataUsageCollectorService.class);
        i.putExtra(BaseService.EXTRA_INTENT_SOURCE, BaseService.ServiceIntentSource.CONNECTIVITYRECEIVER);
        context.startService(i);
    }
}
