/*
 * Reports whether location is on to the device-data endpoint and records in default shared
 * preferences whether that report needs resending. The constructor writes the flag into the
 * DeviceModel at once, and onPreExecute skips the request for a device with no torromex id.
 * doInBackground posts a one-field boolean body, and onPostExecute maps the reply to the failure
 * and resend preferences.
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

public class UpdateLocationOnTask extends AsyncTask<Object, Object, String> {
    private DeviceModel device;
    private Context context;
    private boolean locationOn = false;

    public UpdateLocationOnTask(Context context, boolean locationOn) {
        this.context = context;
        this.device = DeviceModel.getInstance(context);
        this.locationOn = locationOn;
        // The model is updated before any request, so it holds the new value even when the server
        // call later fails; the resend preference covers that case.
        this.device.setIs_location_on(this.locationOn);
    }

    /**
     * On failure both the failure flag and the value to resend are written; on success only the
     * flag is cleared, leaving any earlier resend value in place.
     */
    private void saveLocationOnState(boolean failedToUpdateLocationOnAPI) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        if (failedToUpdateLocationOnAPI) {
            editor.putBoolean("FSFailedUpdateLocationOn", true);
            editor.putBoolean("FSLocationOnResend", locationOn);
            editor.apply();
        } else {
            editor.putBoolean("FSFailedUpdateLocationOn", false);
            editor.apply();
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        if (!isCancelled()) {
            TorromexWebClient sendData = new TorromexWebClient();
            String requestData = JsonBuilder.buildBooleanJson("is_location_on", locationOn);

            return sendData.updateDeviceData(requestData, device.getInstall_id(), device.getAuth_token());
        } else {
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        if (device.getTorromex_id() == null) {
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no resend
            // state is saved for an unregistered device.
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        Log.i("TorromexSDK", "Update Location On");
        SdkLogger.log(1, "" + s);
        if (s != null) {
            try {
                JSONObject json = new JSONObject(s);
                String code = (String) json.get("code");
                if (code.equals("201") || code.equals("200")) {
                    saveLocationOnState(false);
                } else {
                    saveLocationOnState(true);
                }
            } catch (JSONException e) {
                // A malformed reply only logs, leaving both preferences as they were.
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        } else {
            try {
                saveLocationOnState(true);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }
    }

    @Override
    protected void onCancelled() {

        Log.i("TorromexSDK", "Device is not yet registered");

    }
}
