/*
 * Posts a geofence arrival (check-in) and applies the server's answer to the device model. A
 * pending campaign retry cancels the task before it runs. Otherwise the background step posts the
 * JSON passed to execute() with the install id and auth token. The UI-thread step reads
 * stop_sending and poi_unique_uuid from a 200 or 201 response. The outcome goes to FSFailedCheckIn
 * together with the check-in JSON.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.places.GeofenceActions;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckIn extends AsyncTask<String, Void, String> {

    private Context context;
    private DeviceModel deviceModel;
    private String checkInJson;
    /**
     * When true, the failure flag is written false at the end, whatever the response was.
     */
    private boolean notifyOnSuccess;

    public UpdateCheckIn(Context context, boolean notifyOnSuccess){
        this.context = context;
        this.deviceModel = DeviceModel.getInstance(context);
        this.notifyOnSuccess = notifyOnSuccess;
    }

    @Override
    protected void onPreExecute() {
        // If Resender.retryFailedCampaign returns true, the check-in is cancelled. AsyncTask then
        // calls onCancelled instead of onPostExecute, so no flag is written for this attempt.
        if(Resender.retryFailedCampaign(context)) {
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return sendCheckIn(params);

    }

    @Override
    protected void onPostExecute(String response) {
        handleCheckInResponse(response);
    }

    protected void onCancelled() {
        Log.i("TorromexSDK", "Failed Campaign update, cancelling check-in");
    }

    protected String sendCheckIn(String... params){
        // Calling cancel() in onPreExecute does not stop doInBackground from being invoked, so
        // this check is what skips the network call.
        if(!isCancelled()){
            // Kept for saveCheckInState; it stays null when the task was cancelled.
            checkInJson = params[0];

            TorromexWebClient apiClient = new TorromexWebClient();

            String result = apiClient.postArrival(params[0], deviceModel.getInstall_id(), deviceModel.getAuth_token());

            return result;
        }
        return null;
    }

    protected void handleCheckInResponse(String inputJsonString){
        JSONObject root;
        Log.i("TorromexSDK", "Update Check-in");
        SdkLog.log(1, inputJsonString + "");

        try {
            if(inputJsonString != null) {
                root = new JSONObject(inputJsonString);
                String statusCode = (String) root.get("code");

                if (statusCode.equals("201") || statusCode.equals("200")) {
                    //201 means the request was accepted and created
                    //200 means the request was accepted

                    try {

                        // The cast needs a JSON boolean. A missing key or another type throws into
                        // the inner catch, and the success flag below is still written.
                        boolean stopSending = (Boolean) root.get("stop_sending");
                        String uniquePOIUUID = (String) root.get("poi_unique_uuid");

                        deviceModel.setStopSendingCheckIn(stopSending);

                        // An empty id clears the stored check-in time and the current geofence.
                        if (!uniquePOIUUID.equals("")) {
                            Log.i("TorromexSDK", "User is in fact inside of the geofence: " + uniquePOIUUID);

                            // Arrival actions fire only when the id differs from the stored one,
                            // so repeated check-ins at the same place trigger them once.
                            if(!(uniquePOIUUID.equals(deviceModel.getGeofenceID()))){
                                deviceModel.setInsideGeofence(uniquePOIUUID);

                                if (uniquePOIUUID.equals("home")) {
                                    new GeofenceActions(context).onHomeArrival();
                                } else if (uniquePOIUUID.equals("work")) {
                                    new GeofenceActions(context).onWorkArrival();
                                }
                            }
                        } else {
                            deviceModel.setCheckInTime(0L);
                            deviceModel.setInsideGeofence("");
                        }
                    } catch (Exception e) {
                        Log.e("TorromexSDK", e.toString());
                    }

                    //Saves a boolean telling us that the POST was successful
                    saveCheckInState(false);

                }else{
                    saveCheckInState(true);
                }
            }else {
                saveCheckInState(true);
            }

            if(notifyOnSuccess){
                saveCheckInState(false);
            }
        }catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        }catch (Exception e){
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", e.toString());
        }
    }

    /**
     * Stores the flag and the last check-in JSON; the JSON is null if this task never reached
     * sendCheckIn.
     */
    private void saveCheckInState(boolean failed){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FSFailedCheckIn", failed);
        editor.apply();

        editor.putString("FSCheckin", checkInJson);
        editor.apply();
    }
}
