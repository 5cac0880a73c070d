/*
 * Posts a geofence departure to the backend and records whether it needs resending. The
 * constructor keeps the departure JSON, and doInBackground posts it with the install id and auth
 * token from DeviceModel. handleDepartureResponse then runs on the UI thread with the raw
 * response. On a 200 or 201 it fires the home or work departure action, clears the stored geofence
 * and clears the failure flag. Any other code, or no response, marks the departure as failed.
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

public class SendDeparture extends AsyncTask<String, Void, String> {

    private Context context;
    private DeviceModel deviceModel;
    /**
     * When true, the failure flag is cleared at the end no matter what the server answered.
     */
    private boolean reportSuccess;
    /**
     * Written with the flag on every state save, so the same body can be replayed later.
     */
    private String departureJson;

    public SendDeparture(String departureJson, Context context, boolean reportSuccess){
        Log.i("TorromexSDK", "Sending departure");
        this.context = context;
        deviceModel = DeviceModel.getInstance(context);
        this.reportSuccess = reportSuccess;
        this.departureJson = departureJson;
    }

    @Override
    protected String doInBackground(String... params) {
        return sendDeparture(params);

    }

    @Override
    protected void onPostExecute(String response) {
        handleDepartureResponse(response);
    }

    protected String sendDeparture(String... params) {
        TorromexWebClient apiClient = new TorromexWebClient();
        String result = apiClient.postDeparture(departureJson, deviceModel.getInstall_id(), deviceModel.getAuth_token());

        return result;
    }

    /**
     * If the code is missing or is not a string, this throws before any flag is written, so the
     * previous FSFailedDeparture value stays.
     */
    protected void handleDepartureResponse(String inputJsonString){
        JSONObject root;
        Log.i("TorromexSDK", "Departure");
        SdkLog.log(1, "Check-in Departure " + inputJsonString + "");

        try {
            if(inputJsonString != null) {
                root = new JSONObject(inputJsonString);
                String statusCode = (String) root.get("code");

                if (statusCode.equals("201") || statusCode.equals("200")) {
                    //201 means the request was accepted and created
                    //200 means the request was accepted
                    if(deviceModel.getGeofenceID().equals("home")){
                        new GeofenceActions(context).onHomeDeparture();
                    }else if(deviceModel.getGeofenceID().equals("work")){
                        new GeofenceActions(context).onWorkDeparture();
                    }

                    deviceModel.setInsideGeofence("");
                    saveDepartureState(false);

                } else {
                    saveDepartureState(true);
                }
            }else{
                saveDepartureState(true);
            }

            // This write comes last, so with reportSuccess set even a failed send ends with the
            // flag false.
            if(reportSuccess){
                saveDepartureState(false);
            }
        }catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        }catch (Exception e){
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", e.toString());
        }
    }

    private void saveDepartureState(boolean failed){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FSFailedDeparture", failed);
        editor.putString("FSFailedDepartureJSON", departureJson);
        editor.apply();
    }
}
