package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.LocationData;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.geofence.GeofenceSyncTask;

import java.util.List;

/**
 * Downloads the geofence list for the device's current coordinates and hands it to
 * GeofenceSyncTask.
 */
public class UpdateGeofences extends AsyncTask<Object, Void, List<Object>> {

    private Context context;

    public UpdateGeofences(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Without a torromex id the device has not finished registering, so there is nothing to
        // request yet. A pending campaign update is run first; on success it starts this task
        // again.
        if(DeviceModel.getInstance(context).getTorromex_id() == null || RetryFailedRequests.retryCampaignUpdateIfFailed(context)) {
            cancel(true);
        }
    }

    @Override
    protected List<Object> doInBackground(Object... params) {
        return fetchGeofencesToUpdate(params);

    }

    @Override
    protected void onPostExecute(List<Object> response) {
        List<Object> response_list = response;

        handleGeofencesUpdate(response_list);
    }

    protected void onCancelled() {
        Log.i("TorromexSDK", "Failed Campaign update, cancelling geofence update");
    }

    protected List<Object> fetchGeofencesToUpdate(Object... params) {
        if(!isCancelled()) {
            ApiClient apiClient = new ApiClient();
            List<Object> geofencesArray = apiClient.fetchGeofences(DeviceModel.getInstance(context).getInstall_id(), DeviceModel.getInstance(context).getAuth_token(), LocationData.getInstance().getLatitude(context), LocationData.getInstance().getLongitude(context), context);
            return geofencesArray;
        }
        return null;
    }

    /**
     * A null list is still passed on to GeofenceSyncTask; only the log shows it as "[]".
     */
    protected void handleGeofencesUpdate(List<Object> geofences){
        String geofencesString = "[]";
        if(geofences != null) {
            geofencesString = geofences.toString();
        }

        Log.i("TorromexSDK", "Received geofences to update");

        String logString = "Received geofences: " + geofencesString;
        SdkLog.log(1, logString);

        new GeofenceSyncTask(context, geofences).execute(new Object[0]);
    }
}
