package com.torromex.flowsensesdk.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.LocationService.CoordinateData;
import com.torromex.flowsensesdk.LocationService.GeofenceManager;
import com.torromex.flowsensesdk.Helpers.EventJsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.EventModel;
import com.torromex.flowsensesdk.Model.GeofenceArea;
import com.torromex.flowsensesdk.Model.GeofenceRegion;
import com.torromex.flowsensesdk.Network.SendDepartureTask;
import com.torromex.flowsensesdk.Network.CheckInTask;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.places.GeofenceActions;
import com.google.android.gms.location.Geofence;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONStringer;

/**
 * Process-wide access to the geofence table. One instance is kept, bound to the first
 * DBHelper_Geofence passed in.
 */
public class DBManager_Geofence {

    private static DBManager_Geofence instance = null;

    public CompletionListener completionListener;
    private final DBHelper_Geofence dbHelper;

    public DBManager_Geofence(DBHelper_Geofence dbHelper) {
        this.dbHelper = dbHelper;
    }

    public synchronized static DBManager_Geofence getInstance(DBHelper_Geofence dbHelper) {
        if (instance == null) {
            instance = new DBManager_Geofence(dbHelper);
        }

        return instance;
    }

    /**
     * Selecting a column that does not exist makes SQLite throw. That exception is caught here, so
     * any failure yields false.
     */
    private boolean columnExists(String columnName) {
        boolean columnExists = false;
        Cursor cursor = null;
        try {

            // Query only that column with LIMIT 0; the column exists if the cursor knows its index
            String query = "SELECT " + columnName + " FROM " + DBHelper_Geofence.getTabelaGeofences() + " LIMIT 0";
            SQLiteDatabase daBase = dbHelper.getReadableDatabase();
            cursor = daBase.rawQuery(query,null);

            if ((cursor != null) && (cursor.getColumnIndex(columnName) != -1)) {
                columnExists = true;
            } else {
                columnExists = false;
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
        return columnExists;
    }

    /**
     * Columns are filled exactly as written here. The bounding-box columns N/S/E/W are what the
     * point-in-box queries compare against.
     */
    private ContentValues toContentValues(GeofenceArea area) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", area.getPlaceId());
        contentValues.put("N", area.getMaxLatitude());
        contentValues.put("S", area.getMinLatitude());
        contentValues.put("E", area.getMinLongitude());
        contentValues.put("W", area.getMaxLongitude());
        contentValues.put("action", area.getName());
        contentValues.put("RADIUS", area.getHalfHeight());
        contentValues.put("LAT", area.getCenterLatitude());
        contentValues.put("LON", area.getCenterLongitude());
        contentValues.put("torromex", area.getType());
        contentValues.put("minDuration", area.getRadius());

        return contentValues;
    }

    /**
     * Adds any of the listed columns that are missing: LAT and LON as REAL, the rest as INTEGER.
     * The first failed ALTER returns at once, which leaves later columns unadded, skips the close,
     * and skips the listener.
     */
    public void alterDBIfNeededWithCompletion() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        String[] columnsNames = {"LAT","LON","RADIUS","torromex","minDuration"};
        boolean columnsHaveBeenCreated = false;

        for(String columnName : columnsNames) {
            if (!columnExists(columnName)) {
                columnsHaveBeenCreated = true;
                String alterQuery;
                if (columnName.equals("LAT") || columnName.equals("LON")) {
                    alterQuery = "ALTER TABLE " + DBHelper_Geofence.getTabelaGeofences() + " ADD COLUMN " + columnName + " REAL";
                } else {
                    alterQuery = "ALTER TABLE " + DBHelper_Geofence.getTabelaGeofences() + " ADD COLUMN " + columnName + " INTEGER";
                }

                try {
                    database.execSQL(alterQuery);
                    SdkLogger.log(1,"Finished Updating " + columnName + " column");
                } catch (Exception e) {
                    Log.e("TorromexSDK","Failed at Updating " + columnName + " column");
                    Log.e("TorromexSDK",e.toString());
                    return ;
                }
            }
        }
        database.close();

        // The listener fires only when at least one column was actually added.
        if (columnsHaveBeenCreated && completionListener != null) {
            completionListener.onComplete();
        }
    }

    /**
     * A row that conflicts on a unique constraint is replaced rather than rejected. The return
     * value is the new row id, or -1 on error.
     */
    public long insertGeofence(GeofenceArea area) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Inserting Row
        return db.insertWithOnConflict(DBHelper_Geofence.getTabelaGeofences(), null, toContentValues(area), SQLiteDatabase.CONFLICT_REPLACE);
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

    /**
     * Errors are logged and swallowed. Deleting an unknown id just removes 0 rows.
     */
    public void removeGeofence(String id) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int numberOfDeletedEntries = db.delete(DBHelper_Geofence.getTabelaGeofences(), "id=?", new String[]{id});
            SdkLogger.log(1,"Deleted entry " + numberOfDeletedEntries + " of database");
        } catch (Exception e) {
            Log.e("TorromexSDK","Error when deleting entry from DB");
        }
    }

    public boolean isEmpty() {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // count(*) always yields exactly one row, so moveToFirst needs no check.
        cursor = db.rawQuery("SELECT count(*) FROM " + DBHelper_Geofence.getTabelaGeofences(), null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();

        if (count > 0)
            return false;
        else
            return true;
    }

    public void dropDB() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row but keeps the table and its columns.
        db.execSQL("delete from " + DBHelper_Geofence.getTabelaGeofences());

        db.close();
    }

    /**
     * Returns the ids of every stored box strictly containing the event point: S < lat < N and W <
     * lon < E. A point exactly on an edge is outside.
     */
    public ArrayList<String> insidePOIIDs(EventModel event) {

        ArrayList<String> insideIds = new ArrayList<>();

        float lat = (float) event.getLatitude();
        float lon = (float) event.getLongitude();

        // The point (0, 0) is treated as no location and gives an empty list.
        if (lat == 0 && lon == 0)
            return insideIds;

        String selectQuery = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences() + " WHERE N > " + lat + " AND S < " + lat + " AND E > " + lon + " AND W < " + lon + ";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                insideIds.add(id);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return insideIds;

    }

    /**
     * Sends a check-in for the boxes that contain the point, or a departure when none contain it
     * and the device was recorded as inside.
     */
    public void isInsideGeofence(EventModel event, Context context) {
        DeviceModel deviceModel = DeviceModel.getInstance(context);
        boolean stopSendingCheckIn = deviceModel.stopSendingCheckIn();
        String geofenceID = deviceModel.getGeofenceID();

        float lat = (float) event.getLatitude();
        float lon = (float) event.getLongitude();

        String selectQuery = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences() + " WHERE N > " + lat + " AND S < " + lat + " AND E > " + lon + " AND W < " + lon + ";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Groups the matching ids by their action column, for the check-in body.
        HashMap<String,ArrayList<String>> actionMap = new HashMap<>();

        String actionId;
        String action;
        ArrayList<String> arraySubId;

        if (cursor.moveToFirst()) {

            // The check-in time is recorded only when none is set yet.
            if (deviceModel.getCheckInTime() == 0) {
                deviceModel.setCheckInTime(event.getLong_time());
            }

            boolean isInside = false;
            do {
                actionId = cursor.getString(cursor.getColumnIndex("id"));
                action = cursor.getString(cursor.getColumnIndex("action"));

                if ((arraySubId = actionMap.get(action)) == null) {
                    arraySubId = new ArrayList<>();
                }
                arraySubId.add(actionId);
                actionMap.put(action,arraySubId);

                // Tells whether the geofence the device already recorded is still among the
                // matches.
                if (geofenceID.equals(actionId))
                    isInside = true;

                if (actionId.equals("home")) {
                    if (!deviceModel.isInsideGeofence()) {
                        GeofenceActions tracker = new GeofenceActions(context);
                        tracker.enterHome();
                    }

                    deviceModel.setInsideGeofence(actionId);
                } else if (actionId.equals("work")) {
                    if (!deviceModel.isInsideGeofence()) {
                        GeofenceActions tracker = new GeofenceActions(context);
                        tracker.enterWork();
                    }
                    deviceModel.setInsideGeofence(actionId);
                }

            } while (cursor.moveToNext());

            // When check-ins are paused, one is still sent if the recorded geofence is no longer
            // matched. The pause is lifted and the check-in time restarts.
            if (stopSendingCheckIn && !isInside) {
                deviceModel.setStopSendingCheckIn(false);
                deviceModel.setCheckInTime(event.getLong_time());

                EventJsonBuilder eventJsonBuilder = new EventJsonBuilder();
                String body = eventJsonBuilder.buildCheckinJson(actionMap,event,context);

                CheckInTask task = new CheckInTask(context, false);
                task.execute(body);
            } else if (!stopSendingCheckIn) {
                SdkLogger.log(1,"Stop sending check-ins is false");
                EventJsonBuilder eventJsonBuilder = new EventJsonBuilder();
                String body = eventJsonBuilder.buildCheckinJson(actionMap,event,context);

                CheckInTask task = new CheckInTask(context, false);
                task.execute(body);

            }
        } else {
            SdkLogger.log(1,"EVENT POINTS IS : " + EventModel.getInstance(context).getPoints());

            // A departure is sent only once per stay, because resetCheckIn runs before it.
            if (deviceModel.isInsideGeofence()) {

                deviceModel.resetCheckIn();

                EventJsonBuilder eventJsonBuilder = new EventJsonBuilder();
                String body = eventJsonBuilder.buildEventJson(event);

                SendDepartureTask departureTask = new SendDepartureTask(body,context,false);
                departureTask.execute();

                if (deviceModel.getGeofenceID().equals("home")) {
                    GeofenceActions tracker = new GeofenceActions(context);
                    tracker.exitHome();
                } else if (deviceModel.getGeofenceID().equals("work")) {
                    GeofenceActions tracker = new GeofenceActions(context);
                    tracker.exitWork();
                }
            }
        }
        cursor.close();

    }

    /**
     * One JSON string per row, in table order. A row that fails to serialize is kept as an empty
     * string, so indexes still line up with rows.
     */
    public ArrayList<String> getAllFences() {
        ArrayList<String> geofenceList = new ArrayList<>();
        String selectQuery = "select * from " + DBHelper_Geofence.getTabelaGeofences();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            String response;
            while (cursor.isAfterLast() == false) {
                // Values are narrowed to float, which keeps about 7 significant digits. For
                // example, -23.5505199 becomes roughly -23.55052.
                float n = (float) cursor.getDouble(cursor
                        .getColumnIndex("N"));
                float s = (float) cursor.getDouble(cursor
                        .getColumnIndex("S"));
                float w = (float) cursor.getDouble(cursor
                        .getColumnIndex("W"));
                float e = (float) cursor.getDouble(cursor
                        .getColumnIndex("E"));
                float lat = (float) cursor.getDouble(cursor.getColumnIndex("LAT"));
                float lon = (float) cursor.getDouble(cursor.getColumnIndex("LON"));
                float radius = (float) cursor.getDouble(cursor.getColumnIndex("RADIUS"));
                String id = cursor.getString(cursor.getColumnIndex("id"));

                JSONStringer jsonStringer = new JSONStringer();
                response = "";
                try {
                    jsonStringer.object().key("id").value(id).key("N").value(n)
                            .key("S").value(s).key("W").value(w)
                            .key("E").value(e).key("lat").value(lat).key("lon").value(lon).key("radius").value(radius)
                            .endObject();
                    response = jsonStringer.toString();
                } catch (Exception ex) {
                    Log.e("TorromexSDK", "Error when parsing response from DB");
                }
                geofenceList.add(response);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return geofenceList;

    }

    /**
     * lat and lon are the upper bounds and latT and lonT the lower bounds, all strict, applied to
     * each row's LAT and LON centre.
     */
    public ArrayList<String> getAllFences(double lat, double lon, double latT, double lonT) {

        ArrayList<String> geofenceList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences() + " WHERE LAT < " + lat + " AND LAT > " + latT + " AND LON > " + lonT + " AND LON < " + lon + ";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            String response;
            while (cursor.isAfterLast() == false) {
                float n = (float) cursor.getDouble(cursor
                        .getColumnIndex("N"));
                float s = (float) cursor.getDouble(cursor
                        .getColumnIndex("S"));
                float w = (float) cursor.getDouble(cursor
                        .getColumnIndex("W"));
                float e = (float) cursor.getDouble(cursor
                        .getColumnIndex("E"));
                float geoLat = (float) cursor.getDouble(cursor.getColumnIndex("LAT"));
                float geoLon = (float) cursor.getDouble(cursor.getColumnIndex("LON"));
                float radius = (float) cursor.getDouble(cursor.getColumnIndex("RADIUS"));
                String id = cursor.getString(cursor.getColumnIndex("id"));

                JSONStringer jsonStringer = new JSONStringer();
                response = "";
                try {
                    jsonStringer.object().key("id").value(id).key("N").value(n)
                            .key("S").value(s).key("W").value(w)
                            .key("E").value(e).key("lat").value(geoLat).key("lon").value(geoLon).key("radius").value(radius)
                            .endObject();
                    response = jsonStringer.toString();
                } catch (Exception ex) {
                    Log.e("TorromexSDK", "Error when parsing response from DB");
                }
                geofenceList.add(response);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return geofenceList;

    }

    /**
     * Returns up to 90 fences nearest to the point. When nothing matches it returns null, not an
     * empty list.
     */
    public ArrayList<Geofence> getNearestFences(double lat, double lon) {
        ArrayList<Geofence> list = null;

        // Order by squared distance to the given point
        final String selectionQuery = String.format(Locale.US,"((LAT-(%f))*(LAT-(%f))) + ((LON - (%f))*(LON - (%f)))", lat,lat,lon, lon);
        String query = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences() + " WHERE  (torromex = 0 AND minDuration < 176 AND RADIUS > 124) ORDER BY "  + selectionQuery  + "  ASC LIMIT 90;";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);


        String placeId;
        double latitude;
        double longitude;
        int radius;
        int minDuration;

        if (cursor.moveToFirst()) {
            do {

                placeId = cursor.getString(cursor.getColumnIndex("id"));
                latitude = cursor.getDouble(cursor.getColumnIndex("LAT"));
                longitude = cursor.getDouble(cursor.getColumnIndex("LON"));
                radius = cursor.getInt(cursor.getColumnIndex("RADIUS"));
                // The stored value is multiplied by 1000 before being passed on, so 60 becomes
                // 60000.
                minDuration = (int) cursor.getInt(cursor.getColumnIndex("minDuration")) * 1000;

                if (list == null) {
                    list = new ArrayList<Geofence>();
                }

                list.add(GeofenceManager.createGeofence(placeId, (double) latitude, (double) longitude, (int) radius, (int) minDuration));
            } while (cursor.moveToNext());
        }


        cursor.close();

        return list;
    }

    public CoordinateData getGeofencesData(ArrayList<String> ids) {
        ArrayList<double[]> coordinates = new ArrayList<double[]>();
        HashMap<String,ArrayList<String>> actionMap = new HashMap<>();

        // An empty list would leave the WHERE clause unclosed, so it returns null instead.
        if (ids.isEmpty())
            return null;

        String query = "SELECT * FROM " + DBHelper_Geofence.getTabelaGeofences() + " WHERE (";

        int i = 1;
        double lat;
        double lng;
        double radius;
        String idString;

        String action;

        ArrayList<String> arrayId;

        int minTime = 60;



        // One placeholder per id, bound from ids in the same order. For three ids the clause is "(
        // id = ? OR id = ? OR id = ?);".
        for (String id : ids) {
            if (i == ids.size())
                query = (query + " id = ?);");
            else
                query = (query + " id = ? OR");
            i++;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, ids.toArray(new String[0]));

        if (cursor.moveToFirst()) {
            do {
                idString = cursor.getString(cursor.getColumnIndex("id"));
                action = cursor.getString(cursor.getColumnIndex("action"));

                if ((arrayId = actionMap.get(action)) == null) {
                    arrayId = new ArrayList<>();
                }
                arrayId.add(idString);
                actionMap.put(action,arrayId);

                // Each row overwrites the previous value, so the last row read wins. When no row
                // matches, minTime stays at 60.
                minTime = cursor.getInt(cursor.getColumnIndex("minDuration"));

                lat = (double) cursor.getDouble(cursor.getColumnIndex("LAT"));
                lng = (double) cursor.getDouble(cursor.getColumnIndex("LON"));
                radius = cursor.getInt(cursor.getColumnIndex("RADIUS"));


                double[] array = new double[3];
                array[0] = lat;
                array[1] = lng;
                array[2] = radius;

                coordinates.add(array);

            } while (cursor.moveToNext());
        }


        CoordinateData coordinateData = new CoordinateData(coordinates,actionMap,minTime);
        cursor.close();

        return coordinateData;
    }

    /**
     * The size in bytes of the main database file only.
     */
    public long dbSize() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        File fff = new File(db.getPath());
        return fff.length();
    }

}
