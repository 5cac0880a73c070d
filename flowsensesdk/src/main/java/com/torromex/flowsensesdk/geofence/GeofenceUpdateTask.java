/*
 * Writes a list of decoded geofence entries into the local geofence database on a background
 * thread. It then has LocationProcessor re-query the nearest fences and clears DeviceModel's
 * stop-sending-check-in flag. Each entry must be an AbstractMap holding an id and numeric N, S, E,
 * W bounds, while action, type and duration are optional. onPostExecute then stamps
 * FSLastModifiedInsert in the default preferences, which GeofenceScheduler compares against its
 * update interval.
 */
package com.torromex.flowsensesdk.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.EventModel;
import com.torromex.flowsensesdk.Model.GeofenceArea;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.torromex.flowsensesdk.events.LocationProcessor;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

public class GeofenceUpdateTask extends AsyncTask <Object, Object, String> {
    private Context context;
    /**
     * Raw decoded entries. A null list skips all database work, but the timestamp is still written
     * afterwards.
     */
    private List<Object> geofences;

    public GeofenceUpdateTask(Context context, List<Object> geofenceList) {
        this.context = context;
        geofences = geofenceList;
    }

    @Override
    protected String doInBackground (Object... arg0) {
        if (geofences!=null) {
            try {
                for (int i = 0; i < geofences.size(); i++) {
                    Object raw = geofences.get(i);
                    // This cast is unchecked. An element that is not an AbstractMap throws
                    // ClassCastException, which is caught below and abandons the remaining
                    // entries.
                    AbstractMap<String, Object> result = (AbstractMap<String, Object>) raw;

                    String action = (String) result.get("action");
                    String type = (String) result.get("type");

                    int duration;
                    if (result.get("duration")!=null) {
                        // Reading through Number accepts integer or floating payload values, so
                        // 90.5 becomes 90.
                        duration = ((Number) result.get("duration")).intValue();
                    } else {
                        duration = 60;

                    }

                    // A missing id or a missing bound throws NullPointerException here or below.
                    // That ends the loop, and entries inserted earlier stay in the database.
                    String id = result.get("id").toString();
                    float n = ((Number) result.get("N")).floatValue();
                    float s = ((Number) result.get("S")).floatValue();
                    float e = ((Number) result.get("E")).floatValue();
                    float w = ((Number) result.get("W")).floatValue();


                    if (action==null) {
                        //action==null, send webhook event void:
                        action = "webhook_void";
                    }
                    // Only a type of exactly "torromex" sets this to 1; a null type gives 0.
                    int isFS = 0;
                    if ("torromex".equals(type)) {
                        isFS = 1;
                    }

                    // Insert the parsed geofence into the local geofence database.
                    GeofenceArea gc = new GeofenceArea(id, n, s, e, w, action, isFS, duration);

                    // Both singletons are fetched on every iteration. Each entry is inserted on
                    // its own, so there is no single transaction covering the list.
                    DBHelper_Geofence helper = DBHelper_Geofence.getInstance(context);
                    DBManager_Geofence manager = DBManager_Geofence.getInstance(helper);
                    manager.insertGeofence(gc);
                }
                // This is reached only when every entry was inserted. Any exception skips the
                // nearest-fence query and the flag reset.
                LocationProcessor.getInstance(context).queryNearestFences(EventModel.getInstance(context));

                DeviceModel.getInstance(context).setStopSendingCheckIn(false);

                return "ok";
            } catch (Exception e) {
                ErrorLogger.logError(context, e);

                Log.e("TorromexSDK", e.getMessage());

            }

        }

        return "ok";
    }

    /**
     * This runs on every path, because doInBackground returns "ok" even after a failure or a null
     * list. Any completed run therefore pushes the next scheduled refresh a full interval later.
     */
    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Finished Updating Geofence's DB");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long now = new Date().getTime();
        // This is the timestamp that GeofenceScheduler reads with getLong from the default
        // preferences.
        editor.putLong("FSLastModifiedInsert",now);
        editor.apply();

    }
}
