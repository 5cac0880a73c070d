/*
 * Asks the backend for the device's current campaign by sending an empty update, then resets local
 * geofence state to match. On a 200 or 201 it stores the new campaign and torromex ids if the
 * campaign changed. It then drops the geofence database, zeroes FSLastModifiedInsert and clears
 * FSFailedUpdateCampaign, and clearing that flag starts UpdateGeofences. Any other outcome sets
 * the flag, which RetryFailedRequests reads to run this task again.
 */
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCampaign extends AsyncTask<Object, Object, String> {

    private DeviceModel deviceModel;
    private Context context;

    public UpdateCampaign(Context context){
        deviceModel = DeviceModel.getInstance(context);
        this.context = context;
    }

    @Override
    protected String doInBackground(Object... params) {
        return requestCampaign(params);

    }

    @Override
    protected void onPostExecute(String response) {
        handleCampaignResponse(response);
    }

    protected String requestCampaign(Object... params){
        TorromexWebClient apiClient = new TorromexWebClient();
        // The body is empty; handleCampaignResponse uses only the campaign and torromex ids from
        // the response.
        String result = apiClient.updateDeviceData("", deviceModel.getInstall_id(), deviceModel.getAuth_token());

        return result;
    }

    protected void handleCampaignResponse(String inputJsonString){
        JSONObject root;
        Log.i("TorromexSDK", "Update Campaign");
        SdkLog.log(1, inputJsonString + "");

        try {
            if(inputJsonString != null) {
                root = new JSONObject(inputJsonString);
                String statusCode = (String) root.get("code");

                if (statusCode.equals("201") || statusCode.equals("200")) {
                    //201 means the request was accepted and created
                    //200 means the request was accepted

                    //Set the new campaign and torromex id's (if they changed)
                    String newCampaignUUID = (String) root.get("campaign_uuid");
                    // Both keys are read before anything changes. A response missing either one
                    // therefore throws and leaves the model, the database and the flag untouched.
                    String newTorromexUUID = (String) root.get("torromex_uuid");

                    // The torromex id is replaced only together with a changed campaign id.
                    if(!(newCampaignUUID.equals(deviceModel.getCampaign_id()))){
                        deviceModel.setCampaign_id(newCampaignUUID);
                        deviceModel.setTorromex_id(newTorromexUUID);
                    }

                    DBHelper_Geofence dbHelper = DBHelper_Geofence.getInstance(context);

                    // Dropped on every successful response, even when the campaign id is
                    // unchanged.
                    DBManager_Geofence.getInstance(dbHelper).dropDB();

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // Zeroed together with the table drop, so the stored insert time does not
                    // outlive the rows that were removed.
                    editor.putLong("FSLastModifiedInsert", 0L);
                    editor.apply();

                    //Saves a boolean telling us that the POST was successful
                    saveCampaignState(false);

                }else{
                    saveCampaignState(true);
                }
            }else{
                saveCampaignState(true);
            }
        }catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        }catch (Exception e){
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", e.toString());
        }
    }

    /**
     * Only a success write launches UpdateGeofences. Success is written only after the drop above,
     * so geofences are fetched only once the old ones are gone.
     */
    private void saveCampaignState(boolean failed){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FSFailedUpdateCampaign", failed);
        editor.apply();

        if(!failed){
            UpdateGeofences updateGeofences = new UpdateGeofences(context);
            updateGeofences.execute(new Object[0]);
        }
    }
}
