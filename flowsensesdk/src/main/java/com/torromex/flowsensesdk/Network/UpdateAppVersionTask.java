/*
 * Sends the app's version, together with the partner user id, as a device data update and tracks
 * failure under FSFailedAppVersion. doInBackground builds the key-value JSON from DeviceModel and
 * posts it with the install id and auth token. onPostExecute sets the flag for a bad code or a
 * null reply and clears it on 200 or 201. Resender restarts this task while the flag is set.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.Helpers.JsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppVersionTask extends AsyncTask<Object, Void, String> {
    private Context context;
    private DeviceModel device;


    public UpdateAppVersionTask(Context context){
        this.context = context;
        this.device = DeviceModel.getInstance(context);
    }

    /**
     * Only the flag is stored; the version is read afresh from DeviceModel on each run, so a retry
     * sends the current value.
     */
    private void setFailedAppVersion(boolean failed){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSFailedAppVersion", failed);
        editor.apply();
    }

    @Override
    protected String doInBackground(Object... params) {

        TorromexWebClient webClient = new TorromexWebClient();
        String json = JsonBuilder.buildKeyValueWithPartnerJson("app_version", device.getAppVersion(), device.getPartner_user_id());
        return webClient.updateDeviceData(json, device.getInstall_id(), device.getAuth_token());

    }

    @Override
    protected void onPostExecute(String response){
        Log.i("TorromexSDK", "Update App Version");
        SdkLogger.log(1, "" + response);
        if(response!=null){
            try {
                JSONObject json = new JSONObject(response);
                // A reply without a code, or with a non-string code, is only logged, and the flag
                // keeps its earlier value.
                String code = (String) json.get("code");
                if(code.equals("201") || code.equals("200")){
                    //update is successful
                    setFailedAppVersion(false);
                } else {
                    //Error, retry post
                    setFailedAppVersion(true);
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }

        }else {
            try {
                // A null reply counts as a failure.
                setFailedAppVersion(true);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }

    }

}
