/*
 * Opens the geofence SQLite database through Android's SQLiteOpenHelper and creates its one table
 * the first time the database is made. A synchronized, lazily built singleton shares one helper
 * among callers. A static getter exposes the table name for queries.
 */
package com.torromex.flowsensesdk.DBHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper_Geofence extends SQLiteOpenHelper {

    public static String databaseName = "TorromexGeofencesDB";
    public static int databaseVersion = 2;
    private static DBHelper_Geofence instance;

    private static String tableName = "GeofencesTable";

    public static String getTabelaGeofences(){
        return tableName;
    }

    public DBHelper_Geofence(Context context) {
        super(context, databaseName, null, databaseVersion);

    }

    public static synchronized  DBHelper_Geofence getInstance(Context context){
        if(instance == null){
            // Holding the application context keeps an Activity from being retained by the static
            // instance.
            instance = new DBHelper_Geofence(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key allows one row per id and action pair, so repeating a pair breaks the
        // key.
        db.execSQL( "CREATE TABLE " + getTabelaGeofences() + " (id TEXT, N REAL, S REAL, E REAL, W REAL, action TEXT, LAT REAL, LON REAL, RADIUS INTEGER, torromex INTEGER, minDuration INTEGER, PRIMARY KEY(id, action));");

    }

    /**
     * Raising databaseVersion leaves existing tables unchanged on installed databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
