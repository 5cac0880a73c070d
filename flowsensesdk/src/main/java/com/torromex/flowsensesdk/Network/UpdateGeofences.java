package com.torromex.flowsensesdk.Network;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.LocationStore;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.geofence.GeofenceUpdateTask;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import java.util.List;
import java.util.Map;

/**
 * Fetches geofences around the stored location, saves the refresh interval and hands the fences to
 * GeofenceUpdateTask.
 */
public class UpdateGeofences extends AsyncTask<Object, Void, Map<String,Object>> {
    private Context context;

    public UpdateGeofences(Context ctx) {
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        // Skipped until the device has a torromex id, or when retryFailedCampaign returns true.
        if (DeviceModel.getInstance(context).getTorromex_id() == null || Resender.retryFailedCampaign(context)) {
            cancel(true);
        }    }

    @Override
    protected Map<String,Object> doInBackground(Object... params) {
        if (!isCancelled()) {
            TorromexWebClient webClient = new TorromexWebClient();
            // Uses the stored coordinates, which are "0.0" when none have been saved.
            return webClient.getGeofences( DeviceModel.getInstance(context).getInstall_id(), DeviceModel.getInstance(context).getAuth_token(), LocationStore.getInstance().getLatitude(context), LocationStore.getInstance().getLongitude(context), context);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Map<String,Object> result) {
        List<Object> fencesToUpdate = null;
        String output = "[]";
        try {
            // A null result throws here and returns before the interval is saved or any update
            // runs.
            fencesToUpdate = (List<Object>) result.get("fences");
            if (fencesToUpdate != null)
                output = fencesToUpdate.toString();
        } catch (Exception e) {
            return;
        }

        try {
            // updateInterval must be a Long. If it is missing or another type, the fallback is 12
            // hours: 12 × 3,600,000 = 43,200,000 ms.
            SharedPrefs.saveBoxedLong("FsGeofenceUpdateFreq", (Long) result.get("updateInterval"), context);
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not get Geofence update_interval");
            SharedPrefs.saveLong("FsGeofenceUpdateFreq", AlarmManager.INTERVAL_HOUR * 12, context);        }

        Log.i("TorromexSDK", "Received geofences to update");
        SdkLogger.log(1, "Received geofences: " + output);

        // Runs even when "fences" was absent and fencesToUpdate is null.
        GeofenceUpdateTask geofenceUpdateTask = new GeofenceUpdateTask(context, fencesToUpdate);
        geofenceUpdateTask.execute();
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "Failed Campaign update, cancelling geofence update");
    }
}
