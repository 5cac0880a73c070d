package com.torromex.flowsensesdk.Model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.SdkLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores the geofence IDs that are currently being used in a list
 * The contents are stored in Preferences as a Set
 */

public class GeofenceStore {
    private static GeofenceStore instance;

    /**
     * This is the in-memory list. It is null until the first load or add, and null again after
     * clear.
     */
    private ArrayList<String> geofenceIds;

    public static synchronized GeofenceStore getInstance(){
        if (instance == null){
            instance = new GeofenceStore();
        }
        return instance;
    }

    private void saveGeofences(Context context,  ArrayList<String> geofences){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Copying into a Set drops duplicate ids and their order before saving.
        Set<String> set = new HashSet<>();
        set.addAll(geofences);
        editor.putStringSet("FSGeofenceSet",set);
        editor.apply();
    }

    private ArrayList<String> loadGeofences(Context context){
        if (geofenceIds == null){
            geofenceIds = new ArrayList<>();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = prefs.getStringSet("FSGeofenceSet",null);
        if (set != null){
            geofenceIds.addAll(set);
        }
        return geofenceIds;
    }

    public ArrayList<String> getGeofences(Context context){
        loadGeofences(context);
        // Returns the live list, not a copy, so a caller's changes affect this store.
        return geofenceIds;
    }

    public void addGeofences(ArrayList<String> geofenceIds, Context context){
        if (this.geofenceIds == null){
            this.geofenceIds = new ArrayList<>();
            SdkLogger.log(1,"Inside Geofences was null");
        }
        this.geofenceIds.addAll(geofenceIds);
        // The whole in-memory list is written, replacing the stored set.
        saveGeofences(context,this.geofenceIds);
    }

    public void clear(){
        // Only the in-memory list is dropped. The stored set stays, and the next getGeofences
        // reads it back.
        geofenceIds = null;
    }
}
