/*
 * Sends the app version from DeviceModel to the device update endpoint and keeps
 * FSFailedAppVersion in step with the outcome. The background step posts a single app_version
 * key-value JSON with the install id and auth token. The UI-thread step reads the response code
 * and writes the flag. RetryFailedRequests checks that flag to start this task again.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.Helpers.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppVersion extends AsyncTask<Object, Void, String> {

    private DeviceModel deviceModel;
    private Context context;

    public UpdateAppVersion(Context context){
        this.context = context;
        deviceModel = DeviceModel.getInstance(context);
    }



    @Override
    protected String doInBackground(Object... params) {
        return sendAppVersion(params);

    }

    @Override
    protected void onPostExecute(String response) {
        handleAppVersionResponse(response);
    }

    protected String sendAppVersion(Object... params){
        TorromexWebClient apiClient = new TorromexWebClient();

        String appVersionJson = JsonBuilder.buildKeyValueJson("app_version", deviceModel.getAppVersion());
        String result = apiClient.updateDeviceData(appVersionJson, deviceModel.getInstall_id(), deviceModel.getAuth_token());

        return result;
    }

    protected void handleAppVersionResponse(String inputJsonString){


        JSONObject root;
        Log.i("TorromexSDK", "Update App Version");
        // Appending an empty string makes a null response log as the text null instead of failing.
        SdkLog.log(1, inputJsonString + "");

        try {
            if(inputJsonString != null) {
                root = new JSONObject(inputJsonString);
                // A missing or non-string code throws and is only logged, which leaves the stored
                // flag unchanged.
                String statusCode = (String) root.get("code");

                if (statusCode.equals("201") || statusCode.equals("200")) {
                    //201 means the request was accepted and created
                    //200 means the request was accepted

                    //Saves a boolean telling us that the request was successful
                    saveAppVersionState(false);

                }else{
                    // Any code other than exactly 200 or 201 counts as failure, including other
                    // 2xx codes.
                    saveAppVersionState(true);
                }
            }else{
                // Getting no response at all is also stored as a failure, so the next retry pass
                // resends the version.
                saveAppVersionState(true);
            }
        }catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        }catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    private void saveAppVersionState(boolean failed){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FSFailedAppVersion", failed);
        editor.apply();
    }
}
