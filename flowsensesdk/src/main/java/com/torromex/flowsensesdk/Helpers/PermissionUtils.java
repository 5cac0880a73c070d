/*
 * Permission and location-setting checks made before the SDK asks for a location fix; both read
 * only system state and keep nothing.
 */
package com.torromex.flowsensesdk.Helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Process;

import androidx.core.location.LocationManagerCompat;

public class PermissionUtils {

    /**
     * Below API 23, permissions are granted at install time, so they are reported as granted
     * without a check. A null permission throws only on API 23 and later.
     */
    public static int checkPermission(final Context context, final String permission) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (permission == null) {
                throw new IllegalArgumentException("Permission is null");
            }
            // Checks this process's own pid and uid, so the answer concerns this app, as
            // PERMISSION_GRANTED or PERMISSION_DENIED.
            return context.checkPermission(permission, Process.myPid(), Process.myUid());
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the device's location setting is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as switched off instead of throwing.
        // LocationManagerCompat also answers on API levels below 28, where
        // LocationManager.isLocationEnabled does not exist.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
