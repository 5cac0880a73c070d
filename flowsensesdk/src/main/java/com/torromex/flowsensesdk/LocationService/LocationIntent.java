/*
 * IntentService handler that runs on the service's worker thread; the service stops itself once
 * the queued intents are handled.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.torromex.flowsensesdk.SdkLogger;

/**
 * Started by LocationScheduler's repeating alarm below Lollipop: one location request and the
 * daily geofence check.
 */
public class LocationIntent extends IntentService {

    public LocationIntent() {
        super("LocationIntent");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        SdkLogger.log(1, "Location alarm");

        // Returns at once; the fix arrives later on the main looper, possibly after this service
        // has stopped.
        LocationProvider.getInstance().requestLocation(getApplicationContext());
        GetGeofencesJobIntent.enqueueUpdate(getApplicationContext());
    }
}
