/*
 * Fetches in-app message configuration for a registered device and hands a successful reply to
 * UpdateInAppConfigTask. onPreExecute cancels the task when the device has no torromex id;
 * doInBackground then skips the request, and onCancelled logs in place of onPostExecute. On a 200
 * or 201 code the raw reply goes to the config task and the fetch time is saved under
 * FsLastUpdateInapp.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.InAppMessages.Storage.UpdateInAppConfigTask;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchInAppMessagesTask extends AsyncTask<String, Void, String> {

    private final Context context;
    /**
     * Holds the constructor's uniqueViews argument and is sent as the timestamp parameter of
     * getInAppMessages.
     */
    private long timestamp;

    public FetchInAppMessagesTask(Context context, long uniqueViews) {
        this.context = context;
        this.timestamp = uniqueViews;
    }

    @Override
    protected String doInBackground(String...params) {

        // AsyncTask still calls doInBackground after onPreExecute cancels, so this return is what
        // stops the request.
        if(this.isCancelled()){
            return null;
        }
        DeviceModel device = DeviceModel.getInstance(context);
        return new TorromexWebClient().getInAppMessages(device.getInstall_id(), timestamp, device.getAuth_token());


    }

    @Override
    protected void onPreExecute() {
        DeviceModel device = DeviceModel.getInstance(context);
        // A null torromex id means the device isn't registered yet.
        if(device.getTorromex_id()==null){
            this.cancel(true);
        }
    }

    @Override
    protected void onPostExecute(String jsonResponse) {

        // Only used for the log line: it stays "[]" for a null reply, a non-success code or
        // unparseable JSON.
        String parsedResponse = "[]";

        if (jsonResponse != null) {
            try {
                JSONObject json = new JSONObject(jsonResponse);
                String code = (String) json.get("code");
                if (code.equals("201") || code.equals("200")) {

                    new UpdateInAppConfigTask(context, jsonResponse).execute();
                    // Milliseconds since the epoch, saved only after a success reply.
                    long currentTime = new Date().getTime();
                    SharedPrefs.saveLong("FsLastUpdateInapp",currentTime,context);

                    parsedResponse = jsonResponse;

                }

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        SdkLogger.log(1, "Got In App Messages: " + parsedResponse);

    }

    @Override
    protected void onCancelled(){
        Log.i("TorromexSDK", "Device not registered, cancelling in-app fetch");
    }
}
