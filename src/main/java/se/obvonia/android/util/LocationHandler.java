/*
 * Shares one location listener across the app. The set of activities counts who wants fixes: the
 * first onResume starts updates on every enabled provider, and the last onPause stops them. Fixes
 * arrive on the main looper; the newest is kept and each one is handed to the single callback.
 * getLastKnownLocation merges the kept fix with the providers' cached ones.
 */
package se.obvonia.android.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * The device's position for the screens that follow it. A screen calls onResume when it wants
 * fixes and onPause when it no longer does; the providers are listened to while any screen wants
 * them. The newest fix is kept and handed to the callback.
 */
public class LocationHandler implements LocationListener {

    public interface OnLocationChangedCallback {
        void OnNewLocation(Location location);
    }

    /** How often the providers are asked for a fix, in ms. */
    private static final long MIN_TIME = 5000;

    private static LocationHandler instance;

    /**
     * A set, so an activity resumed twice counts once, and one onPause from it ends its share.
     */
    private final Set<Activity> listening = new HashSet<>();
    private OnLocationChangedCallback callback;
    private Location lastLocation;

    public static synchronized LocationHandler getInstance() {
        if (instance == null) {
            instance = new LocationHandler();
        }
        return instance;
    }

    /** Starts listening for the activity. Throws SecurityException without a location permission. */
    public synchronized void onResume(Activity activity) {
        LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the first listener starts updates; later activities share them.
        if (listening.isEmpty()) {
            for (String provider : manager.getProviders(true)) {
                // Minimum distance 0, so every fix at the time interval is delivered.
                // getProviders(true) lists only providers enabled at this moment.
                manager.requestLocationUpdates(provider, MIN_TIME, 0, this, Looper.getMainLooper());
            }
        }
        // Added after the requests, so a SecurityException leaves the set as it was.
        listening.add(activity);
    }

    public synchronized void onPause(Activity activity) {
        // An activity that was not listening changes nothing, even when the set is empty.
        if (listening.remove(activity) && listening.isEmpty()) {
            LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(this);
        }
    }

    /**
     * Only one callback is kept; setting one replaces the last.
     */
    public synchronized void setOnLocationChangedCallback(OnLocationChangedCallback callback) {
        this.callback = callback;
    }

    /** The newest fix: the last one received, or the providers' last known one. Null without a fix or permission. */
    public Location getLastKnownLocation(Context context) {
        Location best;
        synchronized (this) {
            // The kept fix is copied under the lock, and the providers are asked outside it.
            best = lastLocation;
        }
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newer time wins: a kept fix at 1000 ms loses to a provider's fix at 2000 ms.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        OnLocationChangedCallback cb;
        synchronized (this) {
            // An older fix does not replace the kept one, but it still goes to the callback.
            if (lastLocation == null || location.getTime() >= lastLocation.getTime()) {
                lastLocation = location;
            }
            cb = callback;
        }
        // The callback runs outside the lock, so the handler's lock is not held while it runs.
        if (cb != null) {
            cb.OnNewLocation(location);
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
}
