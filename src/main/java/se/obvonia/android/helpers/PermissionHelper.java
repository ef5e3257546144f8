/*
 * Checks runtime permissions through ContextCompat; canAccessLocation accepts either of the two
 * location permissions.
 */
package se.obvonia.android.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionHelper {

    /** Told when the user has granted a location permission. */
    public interface IOnLocationPermissionGranted {
        void onLocationPermissionGranted();
    }

    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted instead of throwing.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when either the fine or the coarse location permission is granted. */
    public static boolean canAccessLocation(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
