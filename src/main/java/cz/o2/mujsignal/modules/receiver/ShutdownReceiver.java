/*
 * On a broadcast, starts DataUsageCollectorService tagged with the shutdown source. The base class
 * is not wakeful, so no wake lock is taken.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.Context;
import android.content.Intent;

import cz.o2.mujsignal.services.BaseService;
import cz.o2.mujsignal.services.DataUsageCollectorService;

public class ShutdownReceiver extends TermsAwareBroadcastReceiver {
    @Override
    public void onHandleBroadcast(Context context, Intent intent) {
        Intent i = new Intent(context, DataUsageCollectorService.class);
        i.putExtra(BaseService.EXTRA_INTENT_SOURCE, BaseService.ServiceIntentSource.SHUTDOWNRECEIVER);
        context.startService(i);
    }
}
