/*
 * Folds each location fix into the shared EventModel, then hands the event to the geofence store:
 * first to test it against the stored fences, then to fetch the nearest ones, which
 * GeofenceManager registers. All event state lives in EventModel's singleton, so successive calls
 * build up one event until it is full or no longer ongoing. This class holds only the application
 * context.
 */
package com.torromex.flowsensesdk.events;

import android.content.Context;

import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.LocationService.GeofenceManager;
import com.torromex.flowsensesdk.Model.EventModel;
import com.torromex.flowsensesdk.Model.LocationStore;
import com.torromex.flowsensesdk.SdkLogger;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

/**
 * Turns each location fix into the current event, checks it against the stored fences and keeps
 * the nearest fences registered.
 */
public class LocationProcessor {
    /**
     * Created lazily on the first getInstance call and kept for the process.
     */
    private static LocationProcessor instance;
    private Context context;

    private LocationProcessor(Context context) {
        this.context = context;
    }

    public static synchronized LocationProcessor getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, and its application context is stored, so
            // the singleton never keeps an activity alive.
            instance = new LocationProcessor(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A fix with the time of the one before is the same fix and is skipped. An event gathers up to
     * maxPoints fixes before a new one starts.
     */
    public void processLocation(LocationStore location, int maxPoints, float sigma) {
        EventModel event = EventModel.getInstance(context);
        long time = location.getTimestamp(context);

        // The timestamp is the only duplicate test: a second fix with the same time but a
        // different position is dropped as well.
        if (time == event.getLong_time()) {
            SdkLogger.log(1, "Same location as before, not processed");
            return;
        }

        // A new event starts when none is running or the current one is full. For example, with
        // maxPoints 5 and 5 points already gathered, the next fix resets the event and becomes its
        // first point.
        if (!event.isOngoing() || event.getPoints() >= maxPoints) {
            event.reset();
            event.setOngoing(true);
            event.setStart_datetime(location.getDate(context));
        }
        // Position, time and accuracy are overwritten by every fix, so the event holds the latest
        // fix plus the start time kept from its first fix.
        event.setSigma(sigma);
        // Coordinates come back as strings, and a non-numeric one makes parseDouble throw before
        // the point count is raised.
        event.setLatitude(Double.parseDouble(location.getLatitude(context)));
        event.setLongitude(Double.parseDouble(location.getLongitude(context)));
        event.setLong_time(time);
        event.setEnd_datetime(location.getDate(context));
        event.setAccuracy(location.getAccuracy());
        event.increasePoints();

        // This must run after the fields above are set, because the fence check reads the event's
        // new position.
        DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context)).isInsideGeofence(event, context);
        queryNearestFences(event);
    }

    /**
     * Registers the stored fences nearest to the event's position.
     */
    public void queryNearestFences(EventModel event) {
        ArrayList<Geofence> fences = DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context))
                .getNearestFences(event.getLatitude(), event.getLongitude());
        // A null result means nothing is registered; an empty list is still passed on.
        if (fences != null) {
            new GeofenceManager(context).addGeofences(fences);
        }
    }
}
