/*
 * Opens the SQLite database whose table holds key-value rows with a type and an unsent flag.
 * getInstance hands every caller the same helper, created on first use under the class lock.
 */
package com.torromex.flowsensesdk.KeyValues;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A single shared instance over the application context.
 */
public class KeyValuesOpenHelper extends SQLiteOpenHelper {

    public static String databaseName = "TorromexKeyValuesDB";
    public static int databaseVersion = 1;
    private static KeyValuesOpenHelper instance;

    private static String tableName = "KeyValuesTable";

    public static String getTableName(){
        return tableName;
    }

    public KeyValuesOpenHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    public static synchronized KeyValuesOpenHelper getInstance(Context context){
        if(instance == null){
            // The application context is kept instead of the caller's, so an activity passed here
            // is not held for the life of the process.
            instance = new KeyValuesOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per key: a new value for a key replaces the row.
        db.execSQL("CREATE TABLE " + getTableName() + " (key TEXT PRIMARY KEY, value TEXT, type INTEGER, unsent INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
