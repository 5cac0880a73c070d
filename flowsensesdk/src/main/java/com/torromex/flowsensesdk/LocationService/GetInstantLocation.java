package com.torromex.flowsensesdk.LocationService;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.torromex.flowsensesdk.Helpers.PermissionUtils;
import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.Model.LocationStore;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.events.LocationProcessor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Service used to get location from other services
 *
 */

public class GetInstantLocation extends Service {
    private LocationManager locationManager;
    private LocationListener locationListener;
    private boolean isFromPush = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        SdkLogger.log(1, "Requesting instant location");

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                String latitude = String.valueOf(location.getLatitude());
                String longitude = String.valueOf(location.getLongitude());
                double altitude = location.getAltitude();
                boolean isFromMockProvider;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    isFromMockProvider = location.isFromMockProvider();
                } else {
                    isFromMockProvider = !Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
                }

                // Previous location
                LocationStore locationStore = LocationStore.getInstance();
                List<String> oldLocation =  Arrays.asList(locationStore.getLatitude(getApplicationContext()),
                                                          locationStore.getLongitude(getApplicationContext()),
                                                          locationStore.getDate(getApplicationContext()));

                locationStore.setLatitude(latitude, getApplicationContext());
                locationStore.setLongitude(longitude, getApplicationContext());
                locationStore.setDate(Long.valueOf(location.getTime()), getApplicationContext());
                locationStore.formatTime(Long.valueOf(location.getTime()));
                locationStore.setTimestamp(location.getTime(), getApplicationContext());
                locationStore.setPrecision(0);
                locationStore.setAccuracy(location.getAccuracy());

                SdkLogger.log(1, "Got location from " + locationStore.getDate(getApplicationContext()));

                if ((!isFromMockProvider && altitude < 5500) || MockLocation.isAllowed(getApplicationContext())) {
                    LocationProcessor.getInstance(getApplicationContext()).processLocation(locationStore,(int) 50,(float) 0.51);
                }

                if (isFromPush) {
                    HashMap<String, String> Metadata = new HashMap<>();
                    Metadata.put("lat", latitude);
                    Metadata.put("lon", longitude);
                    new InAppEvent().SaveAndSendEvent(getApplicationContext(), "requestedLocation", Metadata);
                }

                locationManager.removeUpdates(locationListener);

                stopSelf();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                locationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(locationIntent);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Boolean onPush = false;

        if (intent != null) {
            onPush = intent.getBooleanExtra("isFromPush", false);

            isFromPush = onPush;
        }



        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if ((PermissionUtils.checkPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == 0) ||
                (PermissionUtils.checkPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == 0)) {

            if (PermissionUtils.isLocationEnabled(getApplicationContext())) {
                // GPS needs fine location; with coarse alone the network provider is asked.
                if (PermissionUtils.checkPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == 0)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                else
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            } else {
                stopSelf();
            }
        } else {
            stopSelf();
        }

        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            //noinspection MissingPermission
            locationManager.removeUpdates(locationListener);
        }
    }
}
