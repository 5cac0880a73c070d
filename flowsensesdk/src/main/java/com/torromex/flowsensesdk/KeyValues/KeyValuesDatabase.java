/*
 * Stores key/value pairs in one SQLite table, each row holding the value as text, an integer type
 * code and an unsent flag. Writes go through insertKeyValue, which always marks the row unsent,
 * and resetUnsent clears every flag in one update. getUnsentEntries sorts pending rows into one
 * map per type code so they can be sent, while getEntry and getAllEntries return rows as plain
 * maps. The table name comes from KeyValuesOpenHelper.
 */
package com.torromex.flowsensesdk.KeyValues;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torromex.flowsensesdk.SdkLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyValuesDatabase {

    private final KeyValuesOpenHelper dbHelper;
    /**
     * Set once by getInstance; later calls return it and ignore the helper they pass. The public
     * constructor builds separate instances that bypass it.
     */
    private static KeyValuesDatabase instance;

    public KeyValuesDatabase(KeyValuesOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static synchronized KeyValuesDatabase getInstance(KeyValuesOpenHelper dbHelper){
        if(instance == null){
            instance = new KeyValuesDatabase(dbHelper);
        }

        return instance;
    }

    // SQL methods
    private ContentValues buildContentValues(String key, String value, int type, int unsent){
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        values.put("type", type);
        values.put("unsent", unsent);

        return values;
    }

    /**
     * Each write sets unsent to 1, so a changed value is picked up by the next getUnsentEntries.
     * On a constraint conflict the old row is replaced instead of the insert failing. Returns the
     * new row id, or -1 on error, as insertWithOnConflict does.
     */
    public long insertKeyValue(String key, String value, int type){
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        long rows = database.insertWithOnConflict(KeyValuesOpenHelper.getTableName(), null, this.buildContentValues(key, value, type,1), SQLiteDatabase.CONFLICT_REPLACE);

        return rows;
    }

    public void resetUnsent(){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("unsent", 0);
        int updatedRows = database.update(KeyValuesOpenHelper.getTableName(), cv, "unsent = 1", null);
        // The database stays open: other threads share it through the helper.
        if (updatedRows > 0) {
            SdkLogger.log(1,"Updated unsent to false for all entries");
        } else{
            SdkLogger.log(1,"No entries found on Key Values DB");
        }
    }

    public ArrayList<HashMap<String, Object>> getAllEntries(){
        String sql = "SELECT * FROM " + KeyValuesOpenHelper.getTableName() + " ;";
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);

        ArrayList<HashMap<String, Object>> keyValues =new ArrayList<>() ;

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                HashMap<String, Object> keyValueMap = new HashMap<>();

                String key = cursor.getString(cursor.getColumnIndex("key"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int unsent = cursor.getInt(cursor.getColumnIndex("unsent"));

                keyValueMap.put("key",key);
                keyValueMap.put("value",value);
                keyValueMap.put("type",type);
                keyValueMap.put("unsent",unsent);

                keyValues.add(keyValueMap);

                cursor.moveToNext();
            }
        }
        cursor.close();

        return keyValues;
    }

    /**
     * Returns an empty map when no row has the key, which the setters in KeyValuesManager read as
     * not stored. If several rows matched, each overwrites the map and the last one read wins.
     */
    public HashMap<String, Object> getEntry(String key){
        String sql = "SELECT value, type, unsent FROM " + KeyValuesOpenHelper.getTableName() +" WHERE key = ?;";
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // String.valueOf turns a null key into the text "null".
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(key)});

        HashMap<String, Object> keyValueMap = new HashMap<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                String value = cursor.getString(cursor.getColumnIndex("value"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int unsent = cursor.getInt(cursor.getColumnIndex("unsent"));

                keyValueMap.put("value",value);
                keyValueMap.put("type",type);
                keyValueMap.put("unsent",unsent);

                cursor.moveToNext();
            }
        }
        cursor.close();

        return keyValueMap;
    }

    public HashMap<String, HashMap<String, Object>> getUnsentEntries() {
        String sql = "SELECT * FROM " + KeyValuesOpenHelper.getTableName() + " WHERE unsent = 1;";
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);
        HashMap<String, HashMap<String, Object>> dbResponse = new HashMap<>();

        HashMap<String, Object> values;

        // With no unsent rows the result is an empty map; otherwise all four bucket maps are
        // present, even those left empty.
        if (cursor.moveToFirst()) {
            dbResponse.put("key_values", new HashMap<>());
            dbResponse.put("key_booleans", new HashMap<>());
            dbResponse.put("key_numbers", new HashMap<>());
            dbResponse.put("key_dates", new HashMap<>());
            while (!cursor.isAfterLast()) {

                values = new HashMap<>();

                String key = cursor.getString(cursor.getColumnIndex("key"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));

                // Type codes: 0 plain text, 1 boolean, 2 number, 3 date text; rows with any other
                // code are left out. Boolean.valueOf yields true only for "true" in any case, so
                // other text becomes false, and Double.valueOf throws on text that is not a
                // number.
                switch (type) {
                    case 0:
                        dbResponse.get("key_values").put(key, value);
                        break;
                    case 1:
                        dbResponse.get("key_booleans").put(key, Boolean.valueOf(value));
                        break;
                    case 2:
                        dbResponse.get("key_numbers").put(key, Double.valueOf(value));
                        break;
                    case 3:
                        dbResponse.get("key_dates").put(key, value);
                        break;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        return dbResponse;
    }
}
