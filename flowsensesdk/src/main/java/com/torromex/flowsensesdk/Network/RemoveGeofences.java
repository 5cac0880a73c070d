package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

/**
 * Fetches the geofences the server reports as deleted and removes each one from the local geofence
 * database in onPostExecute.
 */
public class RemoveGeofences extends AsyncTask<Object, Void, List<Object>> {

    private Context context;
    public RemoveGeofences(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // An empty database has nothing to remove. When a campaign update had failed,
        // retryCampaignUpdateIfFailed restarts it and this task stops, because a successful
        // campaign update drops the database and starts UpdateGeofences itself.
        if(DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context)).isEmpty() || Resender.retryFailedCampaign(context)) {
            cancel(true);
        }
    }

    @Override
    protected List<Object> doInBackground(Object... params) {
        return fetchGeofencesToRemove(params);

    }

    @Override
    protected void onPostExecute(List<Object> response) {
        List<Object> response_list = response;

        removeGeofences(response_list);
    }

    protected void onCancelled() {
        SdkLog.log(1, "DB is empty, cancelling removal");
    }

    protected List<Object> fetchGeofencesToRemove(Object... params) {
        // cancel(true) from onPreExecute takes effect before this runs, so a cancelled task sends
        // no request.
        if(!isCancelled()) {
            TorromexWebClient apiClient = new TorromexWebClient();
            List<Object> deletedGeofences = apiClient.getDeletedGeofences(DeviceModel.getInstance(context).getInstall_id(), DeviceModel.getInstance(context).getAuth_token(), context);

            return deletedGeofences;
        }
        return null;
    }

    /**
     * A null list removes nothing and leaves FSLastModifiedDelete unchanged.
     */
    protected void removeGeofences(List<Object> deletedGeofences){
        if(deletedGeofences != null){
            String deletedGeofencesString = deletedGeofences.toString();
            String logString = "Should remove geofences: " + deletedGeofencesString;
            SdkLog.log(1, logString);
            Log.i("TorromexSDK", "Should remove geofences");

            try {
                for(int i = 0; i < deletedGeofences.size(); i++){
                    // Each entry must be a map with a String "id". Any other shape throws, is
                    // reported, and skips the timestamp below, while removals already made stay
                    // done.
                    AbstractMap geofence = (AbstractMap) deletedGeofences.get(i);
                    DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context)).removeGeofence((String) geofence.get("id"));
                }
                // The timestamp is written only after every listed geofence was removed.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                Date date = new Date();
                long millis = date.getTime();
                editor.putLong("FSLastModifiedDelete", millis);
                editor.apply();
            }catch (Exception e) {
                ErrorLogger.logError(context, e);
                Log.i("TorromexSDK", e.toString());
            }
        }else {
            String noGeofencesString = "Should remove geofences: []";
            SdkLog.log(1, noGeofencesString);
            Log.i("TorromexSDK", "Should not remove geofences");
        }
    }


}
