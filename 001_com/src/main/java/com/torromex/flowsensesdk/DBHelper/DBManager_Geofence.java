package com.torromex.flowsensesdk.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torromex.flowsensesdk.LocationService.GeofenceManager;
import com.torromex.flowsensesdk.LocationService.LocationData;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.EventModel;
import com.torromex.flowsensesdk.Model.GeofenceRegion;
import com.torromex.flowsensesdk.Network.SendDeparture;
import com.torromex.flowsensesdk.Network.UpdateCheckIn;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.Places.GeofenceActions;
import com.torromex.flowsensesdk.Payload.EventPayloadBuilder;
import com.google.android.gms.location.Geofence;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONStringer;

/**
 * Reads and writes the geofence table. It also turns location events into check-ins and
 * departures.
 */
public class DBManager_Geofence {

    private final DBHelper_Geofence dbHelper;
    private static DBManager_Geofence instance;

    public CompletionListener completionListener;



    public DBManager_Geofence(DBHelper_Geofence dbHelper){
        this.dbHelper = dbHelper;
    }

    public static synchronized DBManager_Geofence getInstance(DBHelper_Geofence dbHelper){
        if(instance == null){
            instance = new DBManager_Geofence(dbHelper);
        }
        return instance;
    }

    // This method will update the old database (which did not have the columns listed below)
    public void alterDBIfNeededWithCompletion() {

        // Columns that tables created without them must gain. LAT and LON become REAL and the rest
        // INTEGER, matching onCreate.
        String[] colunms = new String[]{"LAT", "LON", "RADIUS", "torromex", "minDuration"};

        // Get writable db
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        boolean dbWasUpdated = false;


        for (String colunm: colunms) {

            if (!columnExists(colunm)) { // Check if the colunm already exists

                dbWasUpdated = true;
                String sql;
                if (colunm.equals("LAT") || colunm.equals("LON"))
                    sql = "ALTER TABLE " + DBHelper_Geofence.getTabelaGeofences() + " ADD COLUMN " + colunm + " REAL";
                else
                    sql = "ALTER TABLE " + DBHelper_Geofence.getTabelaGeofences() + " ADD COLUMN " + colunm + " INTEGER";

                try {
                    db.execSQL(sql); // Execute sql to update DB
                    SdkLog.log(1, "Finished Updating " + colunm + " column");
                }
                catch (Exception e) {
                    Log.e("TorromexSDK", "Failed at Updating " + colunm + " column");
                    Log.e("TorromexSDK", e.toString());
                    // On failure the remaining columns are not tried, db is left open and the
                    // listener is not called.
                    return;

                }
            }

        }
        // Close
        db.close();

        // The listener runs only when a column was actually added.
        if (dbWasUpdated && completionListener != null)
            completionListener.onComplete();

    }

    private boolean columnExists(String colunmName) {

        boolean colunmExists = false;

        try {

            // LIMIT 0 returns no rows but still exposes the column set. An unknown column makes
            // rawQuery throw, and the catch turns that into false.
            String sql = "SELECT " + colunmName + " FROM " + DBHelper_Geofence.getTabelaGeofences() + " LIMIT 0";
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);


            if (cursor != null && cursor.getColumnIndex(colunmName) != -1)
                colunmExists = true;


            cursor.close();
        }
        catch (Exception e) {
            Log.e("TorromexSDK", e.toString());

        }

        return colunmExists;
    }

    private ContentValues toContentValues(GeofenceRegion region){
        ContentValues values = new ContentValues();
        values.put("id", region.getId());
        values.put("N", region.getNorth());
        values.put("S", region.getSouth());
        values.put("E", region.getEast());
        values.put("W", region.getWest());
        // The region name goes in action, the type in torromex and the priority in minDuration.
        values.put("action", region.getName());
        values.put("RADIUS", region.getRadius());
        values.put("LAT", region.getCenterLatitude());
        values.put("LON", region.getCenterLongitude());
        values.put("torromex", region.getType());
        values.put("minDuration", region.getPriority());
        return values;
    }
    public long insertGeofence(GeofenceRegion region){
        // CONFLICT_REPLACE overwrites the row with the same id and action. Returns the new row id,
        // or -1 on failure.
        return dbHelper.getWritableDatabase().insertWithOnConflict(DBHelper_Geofence.getTabelaGeofences(), null, toContentValues(region), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeGeofence(String id){
        try {


            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes the rows for this id under every action.
            int entry = db.delete(DBHelper_Geofence.getTabelaGeofences(), "id=?", new String[]{id});
            SdkLog.log(1, "Deleted entry " + entry + " of database");
        }
        catch (Exception e) {
            Log.e("TorromexSDK", "Error when deleting entry from DB");
        }
    }

    public boolean isEmpty(){

        String sql = "SELECT count(*) FROM " + DBHelper_Geofence.getTabelaGeofences();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count= cursor.getInt(0);
        cursor.close();
        return count <= 0;
    }
    public void dropDB() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from "+ DBHelper_Geofence.getTabelaGeofences());
        db.close();
    }

    public void isInsideGeofence(EventModel eventModel, final Context context){

        boolean stopSendingCheckIn = DeviceModel.getInstance(context).stopSendingCheckIn();
        boolean stillInsideWishedGeofence = false;
        String wishedGeofenceId = DeviceModel.getInstance(context).getGeofenceID();

        DeviceModel deviceModel = DeviceModel.getInstance(context);

        float lon = (float) eventModel.getLongitude();
        float lat = (float) eventModel.getLatitude();

        // Strict bounding-box test, so a point exactly on an N, S, E or W edge does not match.
        String sql = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences() + " WHERE N > " + lat + " AND S < " + lat + " AND E > " + lon + " AND W < " + lon + ";";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        final HashMap<String, ArrayList<String>> actions = new HashMap<>();
        if (cursor.moveToFirst()) {
            // Set only when the check-in time is 0, so it keeps the time of the first match.
            if (deviceModel.getCheckInTime() == 0L){
                deviceModel.setCheckInTime(eventModel.getLong_time());
            }

            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String action = cursor.getString(cursor.getColumnIndex("action"));
                // Groups matching fence ids by action for the check-in payload.
                ArrayList<String> geofencesList = actions.get(action);
                if (geofencesList == null){
                    geofencesList = new ArrayList<>();
                }
                geofencesList.add(id);
                actions.put(action, geofencesList);

                if (wishedGeofenceId.equals(id))
                    stillInsideWishedGeofence = true;

                // home and work run their enter action only when not already inside a geofence.
                // The last matching one is stored as the current geofence.
                if (id.equals("home")){
                    if (!deviceModel.isInsideGeofence()){
                        new GeofenceActions(context).enterHome();
                    }
                    deviceModel.setInsideGeofence(id);
                }
                else if (id.equals("work")){
                    if (!deviceModel.isInsideGeofence()) {
                        new GeofenceActions(context).enterWork();
                    }
                    deviceModel.setInsideGeofence(id);
                }

            } while (cursor.moveToNext());

            // While check-ins are stopped, nothing is sent as long as the wished geofence still
            // matches. Once it no longer does, check-ins resume and the check-in time restarts.
            if (stopSendingCheckIn && !stillInsideWishedGeofence) {
                deviceModel.setStopSendingCheckIn(false);
                deviceModel.setCheckInTime(eventModel.getLong_time());

                String jsonPayload = new EventPayloadBuilder().buildCheckinPayload(actions, eventModel, context);

                new UpdateCheckIn(context, false).execute(jsonPayload);
            }
            else if (!stopSendingCheckIn) {
                SdkLog.log(1, "Stop sending check-ins is false");
                String jsonPayload = new EventPayloadBuilder().buildCheckinPayload(actions, eventModel, context);


                new UpdateCheckIn(context, false).execute(jsonPayload);


            }


        }
        else {
            // No fence contains the point. A departure is sent only if the device was inside one.
            SdkLog.log(1, "EVENT POINTS IS : " + EventModel.getInstance(context).getPoints());
            if (deviceModel.isInsideGeofence()) {
                deviceModel.resetCheckIn();

                String jsonPayload = (new EventPayloadBuilder()).buildEventPayload(eventModel);
                // Post Departure

                (new SendDeparture(jsonPayload, context, false)).execute();

                if (deviceModel.getGeofenceID().equals("home"))
                    new GeofenceActions(context).exitHome();
                else if (deviceModel.getGeofenceID().equals("work"))
                    new GeofenceActions(context).exitWork();

            }
        }

        cursor.close();
    }

    public ArrayList<String> getAllFences(){

        ArrayList<String> list = new ArrayList<>();
        int id = 1;

        String sql = "select * from "+DBHelper_Geofence.getTabelaGeofences();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                id++;
                // left, right, top and bottom hold N, S, W and E in that order, and are written
                // back under those same keys.
                float left = (float) cursor.getDouble(cursor.getColumnIndex("N"));
                float right = (float) cursor.getDouble(cursor.getColumnIndex("S"));
                float top = (float) cursor.getDouble(cursor.getColumnIndex("W"));
                float bottom = (float) cursor.getDouble(cursor.getColumnIndex("E"));
                float lat = (float) cursor.getDouble(cursor.getColumnIndex("LAT"));
                float lon = (float) cursor.getDouble(cursor.getColumnIndex("LON"));
                float radius = (float) cursor.getDouble(cursor.getColumnIndex("RADIUS"));
                String geofID = cursor.getString(cursor.getColumnIndex("id"));

                JSONStringer jsonStringer = new JSONStringer();
                String jsonString = "";
                try {
                    jsonStringer.object().key("id").value(geofID).key("N").value(left).key("S").value(right).key("W").value(top).key("E").value(bottom).key("lat").value(lat)
                            .key("lon").value(lon).key("radius").value(radius).endObject();
                    jsonString = jsonStringer.toString();
                }
                catch (Exception e) {
                    // On a JSON error an empty string is still added, so the list keeps one entry
                    // per row.
                    Log.e("TorromexSDK", "Error when parsing response from DB");
                }

                list.add(jsonString);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return list;

    }
    public ArrayList<String> getAllFences(double maxLat, double maxLon, double minLat, double minLon){

        ArrayList<String> list = new ArrayList<>();
        int id = 1;

        // Compares the fence center against the bounds. Centers exactly on a bound are excluded.
        String sql = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences() + " WHERE LAT < " + maxLat + " AND LAT > " + minLat + " AND LON > " + minLon + " AND LON < " + maxLon +";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                id++;
                float left = (float) cursor.getDouble(cursor.getColumnIndex("N"));
                float right = (float) cursor.getDouble(cursor.getColumnIndex("S"));
                float top = (float) cursor.getDouble(cursor.getColumnIndex("W"));
                float bottom = (float) cursor.getDouble(cursor.getColumnIndex("E"));
                float lat = (float) cursor.getDouble(cursor.getColumnIndex("LAT"));
                float lon = (float) cursor.getDouble(cursor.getColumnIndex("LON"));
                float radius = (float) cursor.getDouble(cursor.getColumnIndex("RADIUS"));
                String geofID = cursor.getString(cursor.getColumnIndex("id"));

                JSONStringer jsonStringer = new JSONStringer();
                String jsonString = "";
                try {
                    jsonStringer.object().key("id").value(geofID).key("N").value(left).key("S").value(right).key("W").value(top).key("E").value(bottom).key("lat").value(lat)
                            .key("lon").value(lon).key("radius").value(radius).endObject();
                    jsonString = jsonStringer.toString();
                }
                catch (Exception e) {
                    Log.e("TorromexSDK", "Error when parsing response from DB");
                }

                list.add(jsonString);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return list;

    }

    public ArrayList<Geofence> getNearestFences(double latUser, double lonUser){

        // Locale.US keeps '.' as the decimal mark so the SQL still parses. The score is squared
        // degrees, used only for ordering. User at (0,0) and a fence at (3,4) give 25.
        String formatedString = String.format(Locale.US, "((LAT-" +
                "(%f))*(LAT-(%f))) + ((LON - (%f))*(LON - (%f)))",
                latUser, latUser, lonUser, lonUser);
        // Keeps fences with torromex 0, minDuration under 176 and RADIUS over 124, then takes the
        // nearest 90.
        String sql = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences()
                + " WHERE  " +
                "(torromex = 0 " +
                "AND " +
                "minDuration < 176" +
                " AND " +
                "RADIUS > 124" + ")" +
                " ORDER BY " + formatedString + "  ASC LIMIT 90;";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // Returns null, not an empty list, when nothing matches.
        ArrayList<Geofence> list = null;

        if (cursor.moveToFirst()) {
            do {
                if (list == null)
                    list = new ArrayList<>();


                list.add((GeofenceManager.buildGeofence(cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getDouble(cursor.getColumnIndex("LAT")),
                        cursor.getDouble(cursor.getColumnIndex("LON")),
                        cursor.getInt(cursor.getColumnIndex("RADIUS")),
                        cursor.getInt(cursor.getColumnIndex("minDuration")) * 1000)));


            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public LocationData getGeofencesData(ArrayList<String> envolvedFences){

        // Empty input returns null, so no "WHERE ()" query is built.
        if (envolvedFences.isEmpty()) {
            return null;
        }

        String sql = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences() + " WHERE (";
        int count = 1;

        ArrayList<double[]> center = new ArrayList<>();
        HashMap<String, ArrayList<String>> actions = new HashMap<>();
        // Used when no row matches. Otherwise the value from the last row read wins.
        int minDuration = 60;

        // Ids are bound as query arguments
        String[] args = new String[envolvedFences.size()];
        // Three ids produce "( id = ? OR id = ? OR id = ?);", with one argument per placeholder in
        // the same order.
        for (String id : envolvedFences) {

            if (count == envolvedFences.size())
                sql = sql + " id = ?);";
            else
                sql = sql + " id = ? OR";
            args[count - 1] = String.valueOf(id);
            ++count;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String action = cursor.getString(cursor.getColumnIndex("action"));

                ArrayList<String> geofencesList = actions.get(action);
                if (geofencesList == null){
                    geofencesList = new ArrayList<>();
                }

                geofencesList.add(id);
                actions.put(action, geofencesList);

                minDuration = cursor.getInt(cursor.getColumnIndex("minDuration"));

                // Holds latitude, longitude and radius, with the integer radius widened to double.
                double[] geofence = new double[]{cursor.getDouble(cursor.getColumnIndex("LAT")),
                        cursor.getDouble(cursor.getColumnIndex("LON")),
                        cursor.getInt(cursor.getColumnIndex("RADIUS"))};

                center.add(geofence);

            } while (cursor.moveToNext());
        }
        LocationData locationData = new LocationData(center, actions, minDuration);
        cursor.close();
        return locationData;
    }


    public long dbSize(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Measures only the main database file, in bytes.
        File file = new File(db.getPath());
        return file.length();
    }



}
