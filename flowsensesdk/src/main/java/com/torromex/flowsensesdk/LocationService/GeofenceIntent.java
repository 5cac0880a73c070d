package com.torromex.flowsensesdk.LocationService;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.torromex.flowsensesdk.SdkLogger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs the geofence transitions it receives.
 */
public class GeofenceIntent extends IntentService {

    public GeofenceIntent() {
        super("GeofenceIntent");
    }

    private String describeTransition(int geofenceTransition, List<Geofence> triggeringIDs) {
        ArrayList<String> ids = new ArrayList();

        for(Geofence g : triggeringIDs){
            ids.add(g.getRequestId());
        }

        String status = null;

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            status = "Entering ";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            status = "Exiting ";
        }
        return status + TextUtils.join(", ", ids);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        SdkLogger.log(1, "GEOFENCE INTENT SERVICE");

        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);

        assert geofenceEvent != null;

        if (geofenceEvent.hasError()) {
            Log.e("TorromexSDK", "Error at reading geofencing event");

            return;
        }

        int geofenceTransition = geofenceEvent.getGeofenceTransition();

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            SdkLogger.log(1, describeTransition(geofenceTransition, geofenceEvent.getTriggeringGeofences()));
        } else {
            Log.e("TorromexSDK", "Transition is not of interest");
        }
    }
}
