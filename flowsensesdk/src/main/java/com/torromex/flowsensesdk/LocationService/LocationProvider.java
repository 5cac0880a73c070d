/*
 * Gets a single GPS fix, copies it into the LocationStore singleton and passes it to
 * LocationProcessor unless it looks like a mock or an implausible reading. requestLocation only
 * registers a listener; all the work happens later in onLocationChanged on the main thread.
 */
package com.torromex.flowsensesdk.LocationService;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.torromex.flowsensesdk.Helpers.PermissionUtils;
import com.torromex.flowsensesdk.Model.LocationStore;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.events.LocationProcessor;

/**
 * Asks for one location fix for the periodic location job, stores it and processes it the way
 * GetInstantLocation does.
 */
public class LocationProvider extends Service {
    private static LocationProvider instance;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Without a location permission or with location switched off, nothing is requested. The fix
     * arrives on the main looper, so this can be called from a worker thread.
     */
    public void requestLocation(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Either permission is enough: the call stops only when both fine and coarse location are
        // denied.
        if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SdkLogger.log(1, "No location permission, no location requested");
            return;
        }
        // With location switched off no fix would arrive, so no listener is registered.
        if (!PermissionUtils.isLocationEnabled(context)) {
            return;
        }

        // A minimum time and distance of zero take the first fix the GPS provider reports.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Removes itself first, so this listener handles one fix only and no further
                // updates keep the GPS on.
                locationManager.removeUpdates(this);

                LocationStore locationStore = LocationStore.getInstance();
                locationStore.setLatitude(String.valueOf(location.getLatitude()), context);
                locationStore.setLongitude(String.valueOf(location.getLongitude()), context);
                // The fix's own time, in ms since the epoch, is stored as both date and timestamp,
                // not the time this callback ran.
                locationStore.setDate(location.getTime(), context);
                locationStore.setTimestamp(location.getTime(), context);
                locationStore.setAccuracy(location.getAccuracy());

                SdkLogger.log(1, "Got location from " + locationStore.getDate(context));

                // isFromMockProvider exists from API 18; below it the mock setting decides, as in GetInstantLocation.
                boolean isFromMockProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? location.isFromMockProvider() : MockLocation.isAllowed(context);
                // A fix is processed when it is real and below 5500 m altitude, or whenever mock
                // locations are allowed, which skips the altitude test as well. E.g. a real fix at
                // 6000 m is dropped unless mocks are allowed.
                if ((!isFromMockProvider && location.getAltitude() < 5500) || MockLocation.isAllowed(context)) {
                    LocationProcessor.getInstance(context).processLocation(locationStore, 50, 0.51f);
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
        }, Looper.getMainLooper());
    }
}
