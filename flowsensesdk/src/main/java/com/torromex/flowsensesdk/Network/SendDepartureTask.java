/*
 * Posts a departure payload for the device and updates geofence state from the reply. The
 * constructor keeps the JSON, doInBackground posts it with the install id and auth token, and
 * onPostExecute checks the reply code. On success it runs home or work departure actions for the
 * stored geofence, then clears the geofence and the FSFailedDeparture flag. On a bad code or a
 * null reply it sets the flag, and the payload is saved alongside it either way.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.places.GeofenceActions;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDepartureTask extends AsyncTask<String, Void, String> {
    private Context context;
    private DeviceModel device;
    private boolean resetFailedFlag;
    /**
     * Posted as is and also written under FSFailedDepartureJSON by every setFailedDeparture call.
     */
    private String departureJson;


    public SendDepartureTask(String departureJson, Context context, boolean resetFailedFlag) {
        Log.i("TorromexSDK", "Sending departure");
        this.context = context;
        device = DeviceModel.getInstance(context);
        this.resetFailedFlag = resetFailedFlag;
        this.departureJson = departureJson;
    }

    /**
     * Stores the flag and the payload together in a single apply call.
     */
    private void setFailedDeparture(boolean failed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSFailedDeparture", failed);
        editor.putString("FSFailedDepartureJSON", departureJson);
        editor.apply();
    }

    @Override
    protected String doInBackground(String... params) {
        TorromexWebClient webClient = new TorromexWebClient();
        // No cancellation check: the request is sent whenever the task executes.
        return webClient.postDeparture(departureJson, device.getInstall_id(), device.getAuth_token());

    }

    @Override
    protected void onPostExecute(String response) {
        Log.i("TorromexSDK", "Departure");
        SdkLogger.log(1, "Check-in Departure " + response);
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // A missing code throws JSONException and returns without touching the flag; a
                // non-string code throws ClassCastException and is reported through ErrorLogger.
                String code = (String) json.get("code");
                if (code.equals("201") || code.equals("200")) {
                    //check-out is successful
                    if(device.getGeofenceID().equals("home")){
                        new GeofenceActions(context).onHomeDeparture();
                    }else if(device.getGeofenceID().equals("work")){
                        new GeofenceActions(context).onWorkDeparture();
                    }

                    device.setInsideGeofence("");
                    setFailedDeparture(false);

                } else {
                    //Error, retry post
                    setFailedDeparture(true);
                    return;
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
                return;
            } catch (Exception e) {
                ErrorLogger.logError(context, e);
                Log.e("TorromexSDK", e.toString());
                return;
            }
        } else {
            try {
                // A null response marks the departure as failed with its payload.
                setFailedDeparture(true);
                return;
            } catch (Exception e) {
                ErrorLogger.logError(context, e);
                Log.e("TorromexSDK", e.toString());
                return;
            }

        }
        // With resetFailedFlag, the flag is cleared after any outcome that reaches this point,
        // which only a success does: a failure returns where it is recorded.
        try {
            if (resetFailedFlag) {
                setFailedDeparture(false);
            }
        } catch (Exception e) {
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", e.toString());
        }

    }
}
