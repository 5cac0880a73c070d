/*
 * Sends a new phone number to the device-data endpoint and keeps a failure flag plus the number to
 * resend through SharedPrefs. For an unregistered device onPreExecute queues the number and
 * cancels, and it also cancels when the number matches the one the DeviceModel holds. Otherwise
 * doInBackground posts the number and onPostExecute stores it in the model on success. Every
 * failure path, including an unparsable reply, leaves the number queued for resend.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Helpers.JsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhoneNumberTask extends AsyncTask<Object, Void, String> {
    private DeviceModel device;
    private Context context;
    /**
     * The number as passed in; it becomes the model's number only after a 200 or 201 reply.
     */
    private String phoneNumber;
    private boolean registrationPending = false;

    public UpdatePhoneNumberTask(Context context, String phoneNumber) {
        this.context = context;
        this.device = DeviceModel.getInstance(this.context);
        this.phoneNumber = phoneNumber;
    }

    /**
     * The failure flag and the resend value are written together, so a set flag is paired with the
     * number that failed.
     */
    private void savePhoneNumberState(boolean failedToUpdateNumber) {
        SharedPrefs.saveBoolean("FSFailedPhoneNumber", failedToUpdateNumber, context);
        if (failedToUpdateNumber) {
            SharedPrefs.moveStringPref("FSPhoneNumberResend", phoneNumber, context);
        } else {
            SharedPrefs.moveStringPref("FSPhoneNumberResend", null, context);
        }
    }

    @Override
    protected String doInBackground(Object... object) {
        // Needed because AsyncTask still calls this method after onPreExecute cancels the task.
        if (!isCancelled()) {
            TorromexWebClient sendData = new TorromexWebClient();

            String requestData = JsonBuilder.buildKeyValueJson("phone_number", phoneNumber);
            SdkLogger.log(1, "Phone Number " + requestData);

            return sendData.updateDeviceData(requestData, device.getInstall_id(), device.getAuth_token());
        } else {
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        // On a device that is not registered yet, the number is only queued for resend and the
        // request is skipped. registrationPending tells onCancelled which reason to log.
        if (device.getTorromex_id() == null) {
            savePhoneNumberState(true);
            registrationPending = true;
            cancel(true);
        } else {
            /*
              Don't execute the task if number has not changed;
              if the device has not been registered yet,
              the number is saved to resend later
             */
            if (device.getPhoneNumber().equals(phoneNumber)) {
                cancel(true);
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {
        Log.i("TorromexSDK", "Update PhoneNumber");
        SdkLogger.log(1, "" + s);

        if (s != null) {
            try {
                JSONObject json = new JSONObject(s);
                String code = (String) json.get("code");
                if (code.equals("201") || code.equals("200")) {
                    // The model keeps the old number until the server confirms, so the equality
                    // check in onPreExecute lets a failed number be sent again.
                    device.setPhoneNumber(phoneNumber);
                    savePhoneNumberState(false);
                } else {
                    savePhoneNumberState(true);
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
                // Unlike the other update tasks here, a parse error also queues the number for
                // resend.
                savePhoneNumberState(true);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
                savePhoneNumberState(true);
            }
        } else {
            try {
                savePhoneNumberState(true);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (registrationPending) {
            Log.i("TorromexSDK", "Device is not registered yet, sending PhoneNumber later");
        } else {
            Log.i("TorromexSDK", "PhoneNumber is the same, cancelling update");
        }
    }
}
