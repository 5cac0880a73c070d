package com.torromex.flowsensesdk.Model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.SdkLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This class implements a place where to store the geofences that were found.
 */
public class GeofenceStore
{

    private ArrayList<String> geofences;

    private static GeofenceStore instance; // The current instance of the class
    /**
     * This method returns the current instance of the geofence store.
     */
    public static synchronized GeofenceStore getInstance()
    {
        if(instance == null)
        {
            instance = new GeofenceStore();
        }
        return instance;
    }

    /**
     * This method returns the list of geofences held by this class, adding the ones stored
     * in the shared preferences. If no list exists in memory, a new empty one is created.
     * @param context
     */
    public ArrayList<String> getGeofences(Context context)
    {
        // The list returned is the shared list itself, so changes a caller makes to it show up in
        // later calls.
        return loadGeofences( context );
    }

    /**
     * This method adds the received geofences to the current list of geofences.
     * @param geofences - The geofences to be added.
     * @param context
     */
    public void addGeofences(ArrayList<String> geofences, Context context)
    {
        if(this.geofences == null)
        {
            this.geofences = new ArrayList<>();
            SdkLog.log(1, "Inside Geofences was null");
        }
        // Duplicates and order are dropped when the list is saved, because it is stored as a set.
        this.geofences.addAll(geofences);
        saveGeofences(context, this.geofences);
    }

    /**
     * This method clears the current saved geofences.
     */
    public void clear()
    {
        // Only the in-memory list is dropped. The stored set stays, and the next getGeofences
        // loads it again.
        geofences = null;
    }

    /**
     * This method saves the received list of geofences to the shared preferences.
     * @param context
     * @param geofences
     */
    private void saveGeofences(Context context, ArrayList<String> geofences)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> geofenceSet = new HashSet<>();
        geofenceSet.addAll(geofences);
        editor.putStringSet("FSGeofenceSet", geofenceSet);
        editor.apply();
    }

    /**
     * This method loads the stored geofences.
     * If no geofences were saved, it returns an empty list of geofences.
     * @param context
     * @return the list of geofences.
     */
    private ArrayList<String> loadGeofences(Context context)
    {
        if (geofences == null)
            geofences = new ArrayList<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        // A null default separates "never saved" from an empty saved set, and both leave the list
        // unchanged.
        Set<String> geofenceSet = sharedPref.getStringSet("FSGeofenceSet", null);
        if(geofenceSet != null)
        {
            // Stored ids already in the list are taken out first, so no id is held twice.
            geofences.removeAll(geofenceSet);
            geofences.addAll(geofenceSet);
        }
        return geofences;
    }
}
