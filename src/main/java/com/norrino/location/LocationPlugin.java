/*
 * Keeps one best-known device location, fed by Android LocationManager updates that arrive on a
 * background looper thread. getInstance lazily creates one shared instance. Start registers a
 * single listener and seeds the fix from the best enabled provider's last known location. The
 * listener replaces the fix only when isBetterLocation approves, and Stop unregisters it and ends
 * the thread. The coordinate and time getters dereference currentLocation without a null check, so
 * callers check HasLocation first.
 */
package com.norrino.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class LocationPlugin {
    static final String LogTag = "VitoLocation";
    private static final int TWO_MINUTES = 120000;
    public static String error = "";
    static LocationPlugin instance = null;
    /**
     * Volatile because the listener writes it on the looper thread while the getters read it from
     * the caller's thread.
     */
    private volatile Location currentLocation = null;
    private Context mContext;
    private LocationListener locationListener;
    private LocationManager locationManager;
    private Looper looper;

    private LocationPlugin(Context context) {
        this.mContext = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private LocationListener CreateLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Runs on the looper thread given to requestLocationUpdates, not on the thread
                // that called Start.
                if (isBetterLocation(location, currentLocation)) {
                    currentLocation = location;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i(LogTag, provider + " " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.i(LogTag, provider + " enabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.i(LogTag, provider + " disabled");
            }
        };
    }

    /**
     * Once an instance exists, the context passed to later calls is ignored.
     */
    public static LocationPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new LocationPlugin(context);
        }
        return instance;
    }

    /**
     * True when at least one provider is enabled, whichever kind it is.
     */
    public boolean EnabledByUser() {
        List<String> providers = this.locationManager.getProviders(true);
        return providers != null && !providers.isEmpty();
    }

    public double GetAltitude() {
        return this.currentLocation.getAltitude();
    }

    public double GetLatitude() {
        return this.currentLocation.getLatitude();
    }

    public Location GetLocation() {
        return this.currentLocation;
    }

    public double GetLongitude() {
        return this.currentLocation.getLongitude();
    }

    public long GetTime() {
        return this.currentLocation.getTime();
    }

    public boolean HasLocation() {
        return this.currentLocation != null;
    }

    public boolean IsLocationAvailable() {
        if (this.locationManager != null) {
            return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    /**
     * distanceInM is the minimum movement between updates, and 1000L is the minimum interval in
     * milliseconds; a second Start while a listener is registered returns at once.
     */
    public void Start(float distanceInM) {
        if (this.locationListener != null) {
            return;
        }
        this.locationListener = CreateLocationListener();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);
        try {
            // Location updates are delivered on a dedicated background thread
            HandlerThread thread = new HandlerThread("getLocation");
            thread.start();
            this.looper = thread.getLooper();
            // With enabledOnly set to true this can return null when no provider is enabled, and
            // then no seed fix is taken.
            String bestProvider = this.locationManager.getBestProvider(criteria, true);
            if (bestProvider != null) {
                this.currentLocation = this.locationManager.getLastKnownLocation(bestProvider);
            }
            this.locationManager.requestLocationUpdates(1000L, distanceInM, criteria, this.locationListener, this.looper);
        } catch (Exception e) {
            Log.e(LogTag, e.getLocalizedMessage());
            // Nothing was requested, so a later Start tries again, on a new thread.
            this.locationListener = null;
            this.looper.quitSafely();
        }
    }

    public void Stop() {
        if (this.locationListener == null) {
            return;
        }
        try {
            this.locationManager.removeUpdates(this.locationListener);
            // This is cleared only after removeUpdates succeeds; until then Start stays a no-op.
            // The thread that Start made for the updates then ends.
            this.locationListener = null;
            this.looper.quitSafely();
        } catch (Exception e) {
            Log.e(LogTag, e.getLocalizedMessage());
        }
    }

    // Decides whether a new fix should replace the current one, based on age, accuracy and provider
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        // A fix more than two minutes newer wins whatever its accuracy, and one more than two
        // minutes older always loses.
        boolean isNewer = location.getTime() - currentBestLocation.getTime() > TWO_MINUTES;
        // Example: a new fix at 200000 ms against a current one at 50000 ms differs by 150000,
        // which is more than 120000, so it is accepted before accuracy is looked at.
        boolean isOlder = location.getTime() - currentBestLocation.getTime() < -TWO_MINUTES;
        boolean isNewerThanLastLocation = location.getTime() - currentBestLocation.getTime() > 0;
        if (isNewer) {
            return true;
        }
        if (isOlder) {
            return false;
        }
        // Accuracy is a radius in meters, so a larger value is worse, and the int cast truncates
        // toward zero, so a 0.7 m difference counts as equal. Example: new 30 against current 250
        // gives -220, so the new fix is more accurate and wins. New 260 against current 40 gives
        // 220, which is over 200 and is rejected at the last step even when newer and from the
        // same provider.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        }
        if (isNewerThanLastLocation && !isLessAccurate) {
            return true;
        }
        // A newer but somewhat less accurate fix wins only if it is at most 200 m worse and comes
        // from the same provider.
        return isNewerThanLastLocation && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Null-tolerant equality, so two fixes that both have no provider count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
