package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

/**
 * Fetches geofences deleted on the server and removes them from the local geofence database.
 */
public class RemoveGeofences extends AsyncTask<Object, Void, List<Object>> {
    private Context context;

    public RemoveGeofences(Context ctx) {
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        // Skipped when there are no local geofences or when retryFailedCampaign returns true. A
        // cancelled task runs onCancelled instead of onPostExecute.
        if (DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context)).isEmpty() || Resender.retryFailedCampaign(context)) {
            cancel(true);
        }    }

    @Override
    protected List<Object> doInBackground(Object... params) {
        // Guards against making the request after a cancel.
        if (!isCancelled()) {
            TorromexWebClient webClient = new TorromexWebClient();
            return webClient.getDeletedGeofences( DeviceModel.getInstance(context).getInstall_id(), DeviceModel.getInstance(context).getAuth_token(), context);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Object> result) {
        if (result != null) {
            String output = result.toString();
            SdkLogger.log(1, "Should remove geofences: " + output);
            Log.i("TorromexSDK", "Should remove geofences");

            try {
                for (int i = 0; i < result.size(); i++) {
                    // Each entry must be a map with a String "id". A bad entry throws, and the
                    // catch below stops the loop, leaving earlier removals in place.
                    AbstractMap jObject = (AbstractMap) result.get(i);
                    DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context)).removeGeofence((String) jObject.get("id"));                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Recorded only when every entry was removed, including when the list is empty.
                editor.putLong("FSLastModifiedDelete", new Date().getTime());
                editor.apply();            } catch (Exception e) {
                ErrorLogger.logError(context, e);
                Log.i("TorromexSDK", e.toString());
            }
        } else {
            // A null result leaves FSLastModifiedDelete untouched.
            SdkLogger.log(1, "Should remove geofences: []");
            Log.i("TorromexSDK", "Should not remove geofences");
        }
    }

    @Override
    protected void onCancelled() {
        SdkLogger.log(1, "DB is empty, cancelling removal");
    }
}
