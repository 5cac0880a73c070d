package com.torromex.flowsensesdk.PushNotification.FCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.ApiClient;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.errorreporting.ErrorReporter;
import com.torromex.flowsensesdk.payload.PushTokenPayloadBuilder;
import com.torromex.flowsensesdk.storage.SecurePrefs;

import org.json.JSONObject;

/**
 * Sends the FCM token to the server in the background and records in preferences whether it was
 * accepted.
 */
public class TorromexPushToken extends AsyncTask<Object, Object, String> {
    private DeviceModel deviceModel;
    private Context context;
    private String token;

    public TorromexPushToken(Context context, String token) {
        this.context = context;
        this.deviceModel = DeviceModel.getInstance(context);
        this.token = token;
    }

    @Override
    protected String doInBackground(Object... params) {
        // Needed because cancel() in onPreExecute does not stop doInBackground from being invoked.
        if (!isCancelled()) {
            ApiClient apiClient = new ApiClient();
            PushTokenPayloadBuilder pushTokenPayloadBuilder = new PushTokenPayloadBuilder();
            String pushTokenPayload = pushTokenPayloadBuilder.buildPushTokenPayload(this.token);

            SdkLog.log(1, "Send push token to server " + pushTokenPayload);

            return apiClient.updateDevice(
                    pushTokenPayload,
                    deviceModel.getInstall_id(),
                    deviceModel.getAuth_token()
            );
        }

        // Only reached when cancelled. In that case onCancelled runs instead of onPostExecute.
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Skips the request when there is no Torromex id yet or when the token equals the one
        // already accepted.
        if (this.deviceModel.getTorromex_id() == null ||
                (this.deviceModel.getPush_token() != null && this.deviceModel.getPush_token().equals(this.token)))
            cancel(true);
    }

    @Override
    protected void onPostExecute(String o) {
        handleServerResponse(o);
    }

    /**
     * Only a "code" of "200" or "201" counts as success. A null body or any other code marks
     * failure and keeps the token for a resend.
     */
    protected void handleServerResponse(String body) {
        try {
            if (body != null) {
                JSONObject responseJson = new JSONObject(body);
                String code = (String) responseJson.get("code");
                if (code.equals("201") || code.equals("200")) {
                    deviceModel.setSentTokenToServer(true);
                    deviceModel.setPush_token(token);
                    saveTokenState(false);
                } else {
                    saveTokenState(true);
                }
            } else {
                saveTokenState(true);
            }
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
            Log.e("TorromexSDK", "Error updating push token to server " + e.toString());
        }
    }

    @Override
    protected void onCancelled() {
        // Without a Torromex id the token is stored for a later resend. When the token is
        // unchanged, nothing is stored.
        if (deviceModel.getTorromex_id() == null) saveTokenState(true);

        Log.i("TorromexSDK", "Push token is the same, cancelling update");
    }

    private void saveTokenState(boolean failed) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FSFailedPushToken", failed);
        editor.apply();

        // The token is stored for a resend only on failure. Success clears the flag but leaves
        // FSPTResend as it was.
        if (failed) SecurePrefs.storeString("FSPTResend", token, context);
    }
}
