package com.torromex.flowsensesdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.torromex.flowsensesdk.Helpers.PermissionUtils;
import com.torromex.flowsensesdk.LocationService.LocationScheduler;

public class StartMonitoringLocation {
    public StartMonitoringLocation(Context context){
        // Requires fine and coarse permission, plus background permission on Q and later.
        if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TorromexSDK", "Location permission denied");
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // If device location is switched off, nothing starts and nothing is logged.
                    if(PermissionUtils.isLocationEnabled(context))
                        LocationScheduler.getInstance(context).start();
                } else {
                    Log.i("TorromexSDK", "Background location permission denied");
                }
            } else {
                if(PermissionUtils.isLocationEnabled(context))
                    LocationScheduler.getInstance(context).start();
            }

        }
    }
}
