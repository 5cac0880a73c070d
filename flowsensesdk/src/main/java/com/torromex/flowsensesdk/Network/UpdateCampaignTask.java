package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an empty device update. On success it takes the campaign and torromex ids from the reply
 * and resets the local geofences.
 */
public class UpdateCampaignTask extends AsyncTask<Object, Object, String> {

    private DeviceModel device;
    private Context context;


    public UpdateCampaignTask(Context context){
        this.device = DeviceModel.getInstance(context);
        this.context = context;

    }

    /**
     * Clearing the flag also starts UpdateGeofences, so every successful campaign update is
     * followed by a geofence fetch.
     */
    private void setFailedCampaign(boolean failed){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSFailedUpdateCampaign", failed);
        editor.apply();
        //try to fetch geofences if successful
        if(!failed){
            new UpdateGeofences(context).execute();
        }
    }

    @Override
    protected String doInBackground(Object... params) {

        TorromexWebClient webClient = new TorromexWebClient();
        // The body is empty; only the install id and auth token go with the request.
        return (webClient.updateDeviceData("", device.getInstall_id(),device.getAuth_token()));

    }

    @Override
    protected void onPostExecute(String response){
        Log.i("TorromexSDK", "Update Campaign");
        SdkLogger.log(1,""+ response);
        if(response!=null){
            try {

                JSONObject json = new JSONObject(response);
                String code = (String) json.get("code");
                if(code.equals("201") || code.equals("200")){
                    String campaignUUID = (String)json.get("campaign_uuid");
                    String newTorromexUUID = (String)json.get("torromex_uuid");
                    // The torromex id is replaced only when the campaign id changed. A reply for
                    // the same campaign keeps the stored one.
                    if(!campaignUUID.equals(device.getCampaign_id())){
                        device.setCampaign_id(campaignUUID);
                        device.setTorromex_id(newTorromexUUID);
                    }
                    //update campaign is successful, flush geofences
                    DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context)).dropDB();

                    //reset last modified db
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Written before setFailedCampaign starts UpdateGeofences below, so that fetch
                    // sees the reset value.
                    editor.putLong("FSLastModifiedInsert", 0L);
                    editor.apply();

                    //update shared preferences
                    setFailedCampaign(false);
                } else {
                    //Error, retry post
                    setFailedCampaign(true);
                }
            } catch (JSONException e) {
                // A missing "campaign_uuid" or "torromex_uuid" throws before the drop. Geofences
                // and the failure flag then stay as they were.
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                ErrorLogger.logError(context, e);
                Log.e("TorromexSDK", e.toString());
            }
        }else {
            try {
                setFailedCampaign(true);
            } catch (Exception e) {
                ErrorLogger.logError(context, e);
                Log.e("TorromexSDK", e.toString());
            }
        }


    }
}
