/*
 * Starts the orchestrator service, tagged with the GPS state source, on a broadcast received while
 * the GPS provider is enabled.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import cz.o2.mujsignal.services.BaseService;
import cz.o2.mujsignal.services.OrchestratorService;

public class GpsStateReceiver extends TermsAwareWakefulBroadcastReceiver {
    @Override
    public void onHandleBroadcast(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks the provider state through LocationManager rather than the intent. A broadcast
        // that arrives while GPS is off starts nothing.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent i = new Intent(context, OrchestratorService.class);
            i.putExtra(BaseService.EXTRA_INTENT_SOURCE, BaseService.ServiceIntentSource.GPSSTATERECEIVER);
            context.startService(i);
        }

    }
}
