/*
 * Reports whether push notifications are enabled to the device-data endpoint and mirrors the
 * confirmed state into the DeviceModel. The state is read from TorromexSDK once, at construction.
 * onPreExecute cancels when that state matches the stored one or the device has no torromex id;
 * otherwise doInBackground posts it as a boolean and onPostExecute stores it after a 200 or 201.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.TorromexSDK;
import com.torromex.flowsensesdk.Helpers.JsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePushEnabledTask extends AsyncTask<String, Void, String> {
    private DeviceModel device;
    private boolean pushEnabled;

    public UpdatePushEnabledTask(Context context) {
        device = DeviceModel.getInstance(context);
        // Captured here, so a change after construction is not seen by this task; each new check
        // needs a new task.
        pushEnabled = TorromexSDK.arePushNotificationsEnabled(context);
    }

    @Override
    protected String doInBackground(String... strings) {
        if (!isCancelled()) {
            TorromexWebClient sendData = new TorromexWebClient();
            Log.i("TorromexSDK", "Push notifications enabled: " + pushEnabled);
            String requestData = JsonBuilder.buildBooleanJson("push_enabled", pushEnabled);
            return sendData.updateDeviceData(requestData, device.getInstall_id(), device.getAuth_token());
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        Log.i("TorromexSDK", "Update Push Enabled");
        SdkLogger.log(1, "" + s);

        if (s != null) {
            try {
                JSONObject json = new JSONObject(s);
                String code = (String) json.get("code");
                if (code.equals("201") || code.equals("200")) {
                    // Only a success updates the model, so after any failure the old value stays
                    // and the next task finds a difference and sends again; no failure flag is
                    // kept.
                    device.setPushEnabled(pushEnabled);
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }
    }

    @Override
    protected void onPreExecute() {
        /*
         * Don't execute the task if there is no registered device
         * or if pushEnabled = pushStateStored (has not changed state)
         */
        if (device.getPushEnabled() == pushEnabled || device.getTorromex_id() == null) {
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "Push state is the same or device not registered, cancelling");
    }
}
