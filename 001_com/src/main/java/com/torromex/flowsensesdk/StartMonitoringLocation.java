package com.torromex.flowsensesdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.torromex.flowsensesdk.LocationService.LocationScheduler;

/**
 * Starts the location scheduler under the same permission rules as the SDK start-up.
 */
public class StartMonitoringLocation {
    public StartMonitoringLocation(Context appContext) {

        // Fine and coarse location are both required. On API 29 and above, background location is
        // also required.
        if (checkPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= 29) {
                if ( checkPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    LocationScheduler.getInstance(appContext).start();
                } else {
                    Log.i("TorromexSDK", "Background location permission denied");
                }
            } else {
                LocationScheduler.getInstance(appContext).start();
            }
        }
        else
        {
            Log.i("TorromexSDK","Location permission denied");
        }
    }

    /**
     * Below API 23, this always reports granted. On API 23 and above, a null permission throws.
     */
    private int checkPermission(Context context, String permission) {
        int permissionValue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission == null) {
                throw new IllegalArgumentException("Permission is null");
            }
            permissionValue = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        } else {
            permissionValue = PackageManager.PERMISSION_GRANTED;
        }
        return permissionValue;
    }
}
