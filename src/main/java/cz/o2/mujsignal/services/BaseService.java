package cz.o2.mujsignal.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cz.o2.mujsignal.utils.PreferenceManager;

/**
 * Base class to inherit by other classes.
 */
public abstract class BaseService extends Service {
    /**
     * Intent sources
     */
    public static final String EXTRA_INTENT_SOURCE = "IntentSource";

    /**
     * Tags which component started a service; DataUsageCollectorService reads it back from
     * EXTRA_INTENT_SOURCE as a Serializable, so renaming a constant changes what senders and
     * receivers match on.
     */
    public enum ServiceIntentSource {
        ALARMMANAGER,
        LOCATIONMANAGER,
        GPSSTATERECEIVER,
        BATTERYMANAGER,
        DASHBOARD,
        REBOOTRECEIVER,
        SHUTDOWNRECEIVER,
        CONNECTIVITYRECEIVER,
        CALLFEEDBACKACTIVITY,
        SPEEDTESTACTIVITY,
        WIFISCANRESULTSRECEIVER
    }

    public static final String PREFERENCE_DOMAIN = "Base";

    /**
     * Services here are only started, never bound, so binding always yields null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Auxiliary method fetching constants in services, looked up for the concrete service class.
     * @param key key
     * @return value
     */
    protected long getLongConstant(String key) {
        // Lookup is keyed by the runtime subclass, so a subclass reading "CALL_DURATION_MAX" gets
        // the value registered for that subclass, not for BaseService.
        return PreferenceManager.getLongConstant(getClass(), this, key);
    }

    /**
     * Same as getLongConstant, only for floats
     *
     * @param key key
     * @return value
     */
    protected float getFloatConstant(String key) {
        return PreferenceManager.getFloatConstant(getClass(), this, key);
    }
}
