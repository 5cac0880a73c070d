/*
 * Sends the SDK version to the device-data endpoint when the version stored in the DeviceModel
 * differs from the literal in this class, and keeps a failure flag in default shared preferences.
 * The comparison and cancel happen in the constructor, before execute. When cancelled,
 * doInBackground skips the request and AsyncTask calls onCancelled instead of onPostExecute. On
 * success the literal is stored as the model's version.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Helpers.JsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSdkVersionTask extends AsyncTask<Object, String, String> {
    private DeviceModel device;
    private Context context;

    public UpdateSdkVersionTask(Context context) {
        this.context = context;
        this.device = DeviceModel.getInstance(context);

        // This literal must match the one written in onPostExecute; otherwise the stored version
        // never equals it and every new task sends again.
        String sdkVersion="5.0.7";
        if (sdkVersion.equals(device.getStoredSdk_version())) {
            cancel(true);
        }
    }

    private void saveSdkVersionFailure(boolean failedToUpdateVersion) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSFailedSDKVersion", failedToUpdateVersion);
        editor.apply();
    }

    @Override
    protected String doInBackground(Object... params) {
        if (!isCancelled()) {
            TorromexWebClient sendData = new TorromexWebClient();
            // The body takes its value from the model's getSdk_version, not from the literal, so
            // the sent and the compared versions come from different getters.
            String requestData = JsonBuilder.buildKeyValueJson("sdk_version", device.getSdk_version());
            SdkLogger.log(1, "Sending SDK Version " + requestData);

            return sendData.updateDeviceData(requestData, device.getInstall_id(), device.getAuth_token());
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        Log.i("TorromexSDK", "Update SDK Version");
        SdkLogger.log(1, "" + s);

        if (s != null) {
            try {
                JSONObject json = new JSONObject(s);
                String code = (String) json.get("code");
                if (code.equals("201") || code.equals("200")) {
                    device.setSdk_version("5.0.7");
                    saveSdkVersionFailure(false);
                } else {
                    // A non-success code sets the flag; a malformed reply only logs and leaves it
                    // unchanged.
                    saveSdkVersionFailure(true);
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                Log.i("TorromexSDK", e.toString());

            }
        } else {
            try {
                saveSdkVersionFailure(true);
            } catch (Exception e) {
                Log.i("TorromexSDK", e.toString());
            }
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "SDK Version is the same, cancelling update");
    }
}
