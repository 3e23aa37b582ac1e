/*
 * Finds one location fix that is recent and accurate enough, then stops listening.
 * startLocationUpdates uses the Google Play services fused provider when it is available and the
 * platform LocationManager otherwise. Both paths deliver fixes to onLocationChanged, and the fused
 * path first tries the last known location in onConnected. Each fix passes through setLocation,
 * and once that returns true, updates stop.
 */
package cz.o2.mujsignal.utils.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import cz.o2.mujsignal.utils.device.AppInfoProvider;

public class CurrentLocationProvider implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        android.location.LocationListener {

    public static final int GOOGLE_API_CONNECTION_FAILED = 1;
    public static final int OPERATION_TIMED_OUT = 2;
    public static final int PROVIDER_CONNECTION_SUSPENDED = 3;

    public static final long MIN_UPDATE_INTERVAL = 500;

    protected GoogleApiClient mGoogleClient;
    protected Location mLocation;
    /**
     * By default a fix may be up to 300000 ms (five minutes) old with an accuracy radius of at
     * most 100 m, and any fix is accepted after 30000 ms.
     */
    protected long mMaxAge = 300000;
    protected float mMinAccuracy = 100;
    protected long mTimeout = 30000;
    /**
     * This starts at 30000 / 5 = 6000 ms. setTimeout recomputes it, but the constructors that take
     * a timeout assign mTimeout directly and leave this value at 6000.
     */
    protected long mUpdateInterval = mTimeout / 5;
    protected long mUpdatesStarted;
    protected LocationManager locationManager;

    protected Context mContext;
    protected CurrentLocationListener listener;


    public CurrentLocationProvider(Context context) {
        mContext = context;
    }

    public CurrentLocationProvider(Context context, CurrentLocationListener listener) {
        this(context);
        setListener(listener);
    }

    public CurrentLocationProvider(Context context, long maxAge, float minAccuracy, long timeout) {
        this(context);
        mMaxAge = maxAge;
        mMinAccuracy = minAccuracy;
        mTimeout = timeout;
    }

    public CurrentLocationProvider(Context context, CurrentLocationListener listener, long maxAge, float minAccuracy, long timeout) {
        this(context, maxAge, minAccuracy, timeout);
        setListener(listener);
        // Only this constructor starts updates. With the other constructors the caller calls
        // startLocationUpdates after configuring.
        startLocationUpdates();
    }

    public void setMaxAge(long maxAge) {
        mMaxAge = maxAge;
    }

    public void setMinAccuracy(float minAccuracy) {
        mMinAccuracy = minAccuracy;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
        // The interval is a fifth of the timeout with a 500 ms floor, so 30000 gives 6000 and 2000
        // gives 500.
        mUpdateInterval = Math.max(MIN_UPDATE_INTERVAL, timeout / 5);
    }

    public void setUpdateInterval(long interval) {
        mUpdateInterval = Math.max(MIN_UPDATE_INTERVAL, interval);
    }

    public void setListener(CurrentLocationListener listener) {
        this.listener = listener;
    }

    public void startLocationUpdates() {
        mUpdatesStarted = System.currentTimeMillis();
        GoogleApiAvailability avail = GoogleApiAvailability.getInstance();
        int availability = avail.isGooglePlayServicesAvailable(mContext);

        if (availability == ConnectionResult.SUCCESS) {
            // The first call only connects; updates are requested from onConnected. A client that
            // stopLocationUpdates disconnected connects again the same way.
            if (mGoogleClient == null) {
                buildGoogleApiClient();
            } else if (mGoogleClient.isConnected()) {
                requestLocationUpdates();
            } else {
                mGoogleClient.connect();
            }
        } else {
            startLocationManager();
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleClient.connect();
    }

    protected void requestLocationUpdates() {
        // Without fine location permission nothing is requested and no error is reported to the
        // listener.
        if (mGoogleClient != null && AppInfoProvider.PermissionInfoProvider.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleClient, createLocationRequest(), this);
        }
    }

    protected void startLocationManager() {
        if (AppInfoProvider.PermissionInfoProvider.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            // An accuracy limit under 50 m uses GPS with a 10 m minimum distance; any other limit
            // uses the network provider with 25 m. The default 100 m limit therefore takes the
            // network path.
            if (mMinAccuracy < 50) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mUpdateInterval, 10, this);
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mUpdateInterval, 25, this);
            }
        }
    }

    /**
     * Returns true when the search should stop. Within the timeout, a fix is kept only if its
     * accuracy is unknown or at most mMinAccuracy and its time lies within mMaxAge of now, and
     * then the listener's answer decides; for example, 80 m and two minutes old passes the
     * defaults. After the timeout any non-null fix is kept, reported and ends the search.
     */
    protected boolean setLocation(Location location) {
        boolean result = false;

        if (location != null) {
            // After the timeout any location is accepted
            if (System.currentTimeMillis() - mUpdatesStarted > mTimeout) {
                mLocation = location;
                if (listener != null) {
                    listener.onLocationFound(mLocation);
                }
                result = true;
            } else if ((!location.hasAccuracy() || location.getAccuracy() <= mMinAccuracy) && location.getTime() >= System.currentTimeMillis() - mMaxAge) {
                mLocation = location;
                result = listener != null ? listener.onLocationFound(mLocation) : true;
            }
        }

        return result;
    }

    public void stopLocationUpdates() {
        // Disconnecting leaves mGoogleClient set, so a later startLocationUpdates reconnects this
        // client instead of building a new one.
        if (mGoogleClient != null) {
            mGoogleClient.disconnect();
        }

        if (AppInfoProvider.PermissionInfoProvider.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Both listener interfaces declare this signature, so this one method receives fused and
     * platform fixes alike.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (setLocation(location)) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known location may be null or stale. setLocation then returns false, and live
        // updates are requested.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);

        if (setLocation(lastLocation)) {
            stopLocationUpdates();
        } else {
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is reported as GOOGLE_API_CONNECTION_FAILED, with no retry and no fallback
        // to LocationManager.
        if (listener != null) {
            listener.onLocationError(GOOGLE_API_CONNECTION_FAILED);
        }
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(mUpdateInterval);
        // This is 500 ms unless the interval is below that. The fused request expires after
        // mTimeout.
        locationRequest.setFastestInterval(Math.min(MIN_UPDATE_INTERVAL, mUpdateInterval));
        locationRequest.setExpirationDuration(mTimeout);

        // The priority follows the accuracy limit: up to 100 m asks for high accuracy, under 10000
        // m for balanced power, and anything larger for low power. The default 100 m asks for high
        // accuracy.
        if (mMinAccuracy <= 100) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else if (mMinAccuracy < 10000) {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }

        return locationRequest;
    }


    public static boolean isLocationProviderAvailable(Context context, float minAccuracy) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Checks the provider that matches the limit: under 100 m GPS, under 250 m network, and
        // otherwise passive. A limit of 100 therefore checks the network provider.
        if (minAccuracy < 100) {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else if (minAccuracy < 250) {
            return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            return manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        }
    }

    public interface CurrentLocationListener {
        /**
         * Returning true ends the search for a fix that arrives within the timeout. After the
         * timeout the return value is ignored.
         */
        boolean onLocationFound(Location location);

        void onLocationError(int error);
    }
}
