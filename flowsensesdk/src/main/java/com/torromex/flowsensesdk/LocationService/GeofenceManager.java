/*
 * Wraps the Play services GeofencingClient. createGeofence builds circular fences that never
 * expire, addGeofences registers a batch, and removeGeofences drops every fence tied to this
 * class's PendingIntent. Both calls build the same PendingIntent, so removal reaches the fences
 * added here. Results come back asynchronously, and only failures are observed.
 */
package com.torromex.flowsensesdk.LocationService;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Registers the fences with Google Play services, which reports their DWELL and EXIT transitions
 * to GeofenceBroadcastReceiver.
 */
public class GeofenceManager {
    private Context context;

    public GeofenceManager(Context context) {
        // The application context is kept so the manager does not hold the caller's activity.
        this.context = context.getApplicationContext();
    }

    /**
     * loiteringMs is how long the device must stay inside before DWELL fires; e.g. a 60-second
     * stay is passed as 60000.
     */
    public static Geofence createGeofence(String id, double lat, double lon, int radius, int loiteringMs) {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(lat, lon, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setLoiteringDelay(loiteringMs)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /**
     * The receiver drops intents without the package name, so it goes in as an extra.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        intent.putExtra("packageName", context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent
        // with its extras refreshed, which lets removeGeofences match the one given to
        // addGeofences. FLAG_MUTABLE is needed from API 31, where Play services fills the
        // geofencing event into the intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Replaces the registered fences with these. Failures, such as a device without Play services,
     * are logged.
     */
    @SuppressLint("MissingPermission")
    public void addGeofences(List<Geofence> geofences) {
        try {
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .addGeofences(geofences)
                    .build();
            client.addGeofences(request, getPendingIntent())
                    .addOnFailureListener(e -> Log.e("TorromexSDK", "Could not add geofences: " + e));
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not add geofences: " + e);
        }
    }

    public void removeGeofences() {
        try {
            LocationServices.getGeofencingClient(context).removeGeofences(getPendingIntent())
                    .addOnFailureListener(e -> Log.e("TorromexSDK", "Could not remove geofences: " + e));
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not remove geofences: " + e);
        }
    }
}
