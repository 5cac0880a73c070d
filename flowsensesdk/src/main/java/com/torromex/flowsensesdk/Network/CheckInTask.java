/*
 * Posts a check-in JSON payload for the device and turns the server's reply into geofence state.
 * onPreExecute lets a pending campaign retry go first through Resender and cancels this task if
 * one was started. doInBackground posts the payload with the device's install id and auth token.
 * onPostExecute reads the reply code and records success or failure under FSFailedCheckIn,
 * together with the last payload. On success it also updates stop-sending and inside-geofence
 * state on the shared DeviceModel and fires home or work arrival actions.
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

public class CheckInTask extends AsyncTask<String, Void, String> {
    private Context context;
    private DeviceModel device;
    private boolean resetOnSuccess;
    /**
     * Set in doInBackground from the first parameter so setFailedCheckIn can store it under
     * FSCheckin.
     */
    private String checkInJson;


    public CheckInTask(Context context, boolean resetOnSuccess){
        this.context = context;
        this.device = DeviceModel.getInstance(context);
        this.resetOnSuccess = resetOnSuccess;
    }

    /**
     * Writes the failure flag and the last posted payload to default shared preferences; both are
     * written on success and on failure.
     */
    private void setFailedCheckIn(boolean failed){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSFailedCheckIn", failed);
        editor.apply();
        //set latest Checkin string
        editor.putString("FSCheckin", checkInJson);
        editor.apply();
    }

    @Override
    protected void onPreExecute(){
        //cancel check in if we need to update campaign
        if(Resender.retryFailedCampaign(context)){
            // AsyncTask still runs doInBackground after a cancel here, which is why it checks
            // isCancelled; onCancelled replaces onPostExecute, so no failure flag is written.
            this.cancel(true);
        }
    }

    @Override
    protected void onCancelled(){
        Log.i("TorromexSDK", "Failed Campaign update, cancelling check-in");
    }

    @Override
    protected String doInBackground(String... params) {
        if (!isCancelled()) {
            checkInJson = params[0];
            TorromexWebClient webClient = new TorromexWebClient();
            return webClient.postArrival(params[0], device.getInstall_id(), device.getAuth_token());
        } else {
            return null;
        }
    }


    @Override
    protected void onPostExecute(String response) {

        Log.i("TorromexSDK", "Update Check-in");
        SdkLogger.log(1, "" + response);
        if (response != null) {
            try {

                JSONObject json = new JSONObject(response);

                // The code must be a JSON string: a reply with "code": 200 as a number throws
                // ClassCastException, lands in the generic catch and leaves the flag untouched,
                // while a missing code returns through the JSONException catch.
                String code = (String) json.get("code");
                if(code.equals("201") || code.equals("200")){


                    boolean stopSending = false;
                    String poiUniqueUUID = "";
                    //try to map contents;
                    try {
                        // Both fields are read before setStopSendingCheckIn, so a reply missing
                        // poi_unique_uuid saves neither; the inner catch logs it and the check-in
                        // still counts as successful below.
                        stopSending = (Boolean) json.get("stop_sending");
                        poiUniqueUUID = (String) json.get("poi_unique_uuid");

                        device.setStopSendingCheckIn(stopSending);

                        if(!poiUniqueUUID.equals("")){
                            Log.i("TorromexSDK", "User is in fact inside of the geofence: " + poiUniqueUUID);
                            // Only a change of geofence acts: stored "work" and reply "home" sets
                            // "home" and runs onHomeArrival, while a repeated "home" does nothing.
                            if(!poiUniqueUUID.equals(device.getGeofenceID())){
                                device.setInsideGeofence(poiUniqueUUID);

                                if(poiUniqueUUID.equals("home")){
                                    new GeofenceActions(context).onHomeArrival();
                                }else if(poiUniqueUUID.equals("work")){
                                    new GeofenceActions(context).onWorkArrival();
                                }
                            }


                        }else{
                            // An empty id from the server clears both the check-in time and the
                            // stored geofence.
                            device.setCheckInTime(0L);
                            device.setInsideGeofence("");
                        }

                    } catch (Exception eInProcess) {
                        Log.e("TorromexSDK", eInProcess.toString());
                    }




                    // Reached even when the inner block threw, so a 200 or 201 reply always clears
                    // the failure flag.
                    setFailedCheckIn(false);
                } else {
                    //Error, retry post
                    setFailedCheckIn(true);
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
                // A null response marks the check-in as failed and stores the payload with it.
                setFailedCheckIn(true);
                return;
            } catch (Exception e) {
                ErrorLogger.logError(context, e);
                Log.e("TorromexSDK", e.toString());
                return;
            }
        }
        // With resetOnSuccess, the flag is cleared after any outcome reaching this point,
        // which only a success does: a failure returns where it is recorded.
        try {
            if (resetOnSuccess) {
                setFailedCheckIn(false);
            }
        } catch (Exception e) {
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", e.toString());
        }


    }
}
