/*
 * Decides whether the local geofence set needs a refresh and, if so, starts an UpdateGeofences
 * run. It needs a location permission, then compares the time since the last recorded geofence
 * insert with a configurable interval.
 */
package com.torromex.flowsensesdk.geofence;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Helpers.PermissionUtils;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import java.util.Date;

public class GeofenceScheduler {

    public static void scheduleUpdateIfDue(Context context) {
        // Proceed when either fine or coarse location permission is granted
        if (PermissionUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0 &&
                PermissionUtils.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // GeofenceUpdateTask.onPostExecute writes this key in the same default store. When the key
        // is absent it reads as 0, so the elapsed time exceeds any normal interval and the first
        // call triggers an update.
        long lastModifiedInsert = prefs.getLong("FSLastModifiedInsert", 0);

        long currentTime = new Date().getTime();
        // The interval comes from the FSNEPreferences store, not the default store that holds the
        // timestamp. With the 43200000 default, an insert 13 hours ago gives 46800000 > 43200000,
        // which triggers an update.
        long interval = SharedPrefs.loadLong("FsGeofenceUpdateFreq", 43200000L
        /* 12 hours = 43200000 ms*/, context);


        if (currentTime - lastModifiedInsert > interval) {
            new UpdateGeofences(context).execute();
        }
    }
}
