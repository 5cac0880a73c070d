package com.torromex.flowsensesdk.PushNotification.FCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.ErrorReporting.ErrorReporter;
import com.torromex.flowsensesdk.TorromexSDK;
import com.torromex.flowsensesdk.Helpers.PushTokenPayload;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.PushTokenApi;
import com.torromex.flowsensesdk.Storage.TorromexStorage;
import com.torromex.flowsensesdk.TorromexLog;

import org.json.JSONObject;

public class TorromexPushToken extends AsyncTask<Object, Object, String> {
    /**
     * Sends a push token to the Torromex server at most once per change. On failure, the token is
     * saved under "FSPTResend".
     */
    private DeviceModel deviceModel;
    private String pushToken;
    private Context context;
    private boolean pushNotificationsEnabled;

    public TorromexPushToken(Context context, String pushToken) {
        this.context = context;
        this.deviceModel = DeviceModel.getInstance(this.context);
        this.pushToken = pushToken;
        this.pushNotificationsEnabled = TorromexSDK.arePushNotificationsEnabled(context);

    }

    private void setFailedPushToken(boolean failed) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        prefs.putBoolean("FSFailedPushToken", failed);
        prefs.apply();

        // Only failures store the token. Success clears the flag but leaves any earlier
        // "FSPTResend" value.
        if (failed) {
            TorromexStorage.saveString("FSPTResend", this.pushToken, context);
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        // Cancelling in onPreExecute does not stop doInBackground from being called. This check
        // skips the network request, and onCancelled runs instead of onPostExecute.
        if (!this.isCancelled()) {
            String res;
            PushTokenApi pushTokenApi = new PushTokenApi();
            String tokenJsonString = (new PushTokenPayload()).buildPayload(this.pushToken, this.pushNotificationsEnabled);
            TorromexLog.log(1, "Send push token to server " + tokenJsonString);

            res = pushTokenApi.sendPushToken(tokenJsonString, deviceModel.getInstall_id(), deviceModel.getAuth_token());
            return res;
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        // Skips the request when the device has no Torromex id yet, or when the token matches the
        // one last stored as sent.
        if (this.deviceModel.getTorromex_id() == null ||
                (deviceModel.getPush_token() != null && deviceModel.getPush_token().equals(this.pushToken))) {
            this.cancel(true);
        }
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            if (response != null) {
                String code = (String) (new JSONObject(response)).get("code");
                // Only "200" and "201" count as success. A missing or non-string code throws and
                // is reported without setting the failure flag.
                if (code.equals("201") || code.equals("200")) {
                    this.deviceModel.setSentTokenToServer(true);
                    this.deviceModel.setPush_token(this.pushToken);
                    this.setFailedPushToken(false);
                } else {
                    this.setFailedPushToken(true);
                }
            } else {
                this.setFailedPushToken(true);
            }
        } catch (Exception e) {
            ErrorReporter.report(context, e);
            Log.e("TorromexSDK", "Error updating push token to server " + e.toString());
        }
    }

    @Override
    protected void onCancelled() {
        // Only the missing-id case is marked as failed. An unchanged token needs no resend.
        if (deviceModel.getTorromex_id() == null) {
            this.setFailedPushToken(true);
        }
        Log.i("TorromexSDK", "Push token is the same, cancelling update");
    }

}
