/*
 * Sends the device OS model to the device-data endpoint when the stored OS version differs from
 * the running platform's SDK level, and tracks a failure flag in default shared preferences.
 * onPreExecute compares the versions and cancels on a match, and doInBackground posts the os_model
 * value. On success onPostExecute stores the current SDK level in the DeviceModel, so the next run
 * is skipped.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Helpers.JsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOsModelTask extends AsyncTask<Object, Object, String> {
    private DeviceModel device;
    private Context context;

    public UpdateOsModelTask(Context context) {
        this.context = context;
        this.device = DeviceModel.getInstance(context);
    }

    private void saveOsModelFailure(boolean failedToUpdateOS) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSFailedOSVersion", failedToUpdateOS);
        editor.apply();
    }

    @Override
    protected String doInBackground(Object... params) {
        // Cancelling in onPreExecute does not stop AsyncTask from running this method, so this
        // check is what skips the request.
        if (!isCancelled()) {
            TorromexWebClient sendData = new TorromexWebClient();
            String requestData = JsonBuilder.buildKeyValueJson("os_model", device.getOs_model());
            SdkLogger.log(1, "Sending OS Model " + requestData);

            return sendData.updateDeviceData(requestData, device.getInstall_id(), device.getAuth_token());
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        Log.i("TorromexSDK", "Update OS Model");
        SdkLogger.log(1, "" + s);

        if (s != null) {
            try {
                JSONObject json = new JSONObject(s);
                String code = (String) json.get("code");
                if (code.equals("201") || code.equals("200")) {
                    // Example: a stored version of 33 on a device now at 34 triggers a send; after
                    // a 200 or 201 the stored version becomes 34 and later runs cancel.
                    device.setOs_version(Build.VERSION.SDK_INT);
                    saveOsModelFailure(false);
                } else {
                    // Any other code sets the failure flag; a malformed reply only logs and leaves
                    // the flag unchanged.
                    saveOsModelFailure(true);
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        } else {
            try {
                saveOsModelFailure(true);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }
    }

    @Override
    protected void onPreExecute() {
        //Don't execute the task if OS has no changed
        if (device.getOs_version() == Build.VERSION.SDK_INT) {
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        SdkLogger.log(1, "OS Version is the same, cancelling update");
    }
}
