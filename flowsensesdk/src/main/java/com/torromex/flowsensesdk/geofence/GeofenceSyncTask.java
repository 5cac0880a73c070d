/*
 * Copies a list of server-sent geofence maps into the geofence database on a background thread,
 * then asks LocationProcessor to query the nearest fences and clears the device's
 * stop-sending-check-in flag. The list comes from the constructor, and any arguments passed to
 * execute are ignored. After the background work, onPostExecute stores the current time in default
 * shared preferences under "FSLastModifiedInsert". Because the background result is "ok" even
 * after a caught exception, that timestamp is written whether or not the inserts succeeded.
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
import com.torromex.flowsensesdk.Model.GeofenceRegion;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.torromex.flowsensesdk.events.LocationProcessor;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

public class GeofenceSyncTask extends AsyncTask<Object, Object, String> {
    private List<Object> geofences;
    private Context context;

    public GeofenceSyncTask(Context context_, List<Object> all){
        context = context_;
        geofences = all;
    }

    @Override
    protected String doInBackground(Object ... params) {
        return insertGeofences(params);
    }

    @Override
    protected void onPostExecute(String obj){
        markUpdateTime(obj);
    }

    protected String insertGeofences(Object ... params){
        // A null list inserts nothing and skips the follow-up calls, yet the timestamp is still
        // recorded.
        if (geofences != null) {
            try {
                // An exception on any element ends the loop, so regions before it stay inserted
                // and those after it are skipped.
                for (int i = 0; i < geofences.size(); i++) {
                    // Each element must be a map whose "id" is non-null and whose "N", "S", "E"
                    // and "W" values are Numbers. A non-map element or a missing bound throws here
                    // or in the constructor call below.
                    AbstractMap<String, Object> geofenceAbstract = (AbstractMap<String, Object>) geofences.get(i);
                    String action = (String) geofenceAbstract.get("action");
                    String trigger_type = (String) geofenceAbstract.get("type");
                    // Dwell time defaults to 60 when the server sends no duration
                    int dwell_time = 60;
                    if (geofenceAbstract.get("duration") != null) {
                        // Casting to Number accepts Integer, Long or Double alike; intValue
                        // truncates, so a duration of 90.7 becomes 90.
                        dwell_time = ((Number) geofenceAbstract.get("duration")).intValue();
                    }
                    // A missing action is stored as "webhook_void". Only type "torromex" maps to
                    // 1; any other type, including null, maps to 0.
                    GeofenceRegion cf = new GeofenceRegion(
                            geofenceAbstract.get("id").toString(),
                            ((Number) geofenceAbstract.get("N")).floatValue(),
                            ((Number) geofenceAbstract.get("S")).floatValue(),
                            ((Number) geofenceAbstract.get("E")).floatValue(),
                            ((Number) geofenceAbstract.get("W")).floatValue(),
                            (action == null) ? "webhook_void" : action,
                            "torromex".equals(trigger_type) ? 1 : 0,
                            dwell_time);
                    DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context)).insertGeofence(cf);
                }

                // Reached only when every region was inserted without an exception.
                LocationProcessor ed = LocationProcessor.getInstance(context);
                EventModel eventModel = EventModel.getInstance(context);
                ed.queryNearestFences(eventModel);

                DeviceModel deviceModel = DeviceModel.getInstance(context);
                deviceModel.setStopSendingCheckIn(false);
            }catch(Exception e){
                ErrorLogger.logError(context, e);
                Log.e("TorromexSDK", e.getMessage());
            }
        }
        return "ok";
    }

    protected void markUpdateTime(String result){
        Log.i("TorromexSDK", "Finished Updating Geofence's DB");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editPref = prefs.edit();
        // Milliseconds since the epoch; apply() queues the write without blocking the main thread.
        editPref.putLong("FSLastModifiedInsert", new Date().getTime());
        editPref.apply();
    }
}
