package com.torromex.flowsensesdk.PushNotification.FCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.TorromexSDK;
import com.torromex.flowsensesdk.payload.PushTokenPayloadBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.TorromexWebClient;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.torromex.flowsensesdk.SdkLogger;

import org.json.JSONObject;

/**
 * Sends a push token to the server. The outcome is recorded in the "FSFailedPushToken" preference,
 * and failed tokens are kept under "FSPTResend".
 */
public class TorromexPushToken extends AsyncTask<Object, Object, String> {

    private Context context;
    private String pushToken;
    private DeviceModel deviceModel;
    private boolean pushEnabled;

    /**
     * The constructor for sending the push token to server
     * @param context Application Context
     * @param pushToken The push token to send
     */
    public TorromexPushToken(Context context, String pushToken){
        this.context = context;
        this.deviceModel = DeviceModel.getInstance(context);
        this.pushToken = pushToken;
        // The push-enabled state is read when the task is built, not when the request is sent.
        this.pushEnabled = TorromexSDK.arePushNotificationsEnabled(context);

    }

    /**
     * Check if the push token was already sent, and we do not need to update it
     * on Main Thread, before doInBackground
     */
    @Override
    protected void onPreExecute() {
        // Skips the send when the device has no Torromex id yet, or when the stored token already
        // equals this one.
        if(deviceModel.getTorromex_id() == null || (deviceModel.getPush_token() != null && deviceModel.getPush_token().equals(pushToken))) {
            this.cancel(true);
        }
    }

    /**
     * Build the Push Token Json and send it to server
     * @param params No params are needed
     * @return The response from server
     */
    @Override
    protected String doInBackground(Object... params) {

        // doInBackground still runs after a cancel in onPreExecute, so this check keeps the
        // request from being sent.
        if(!this.isCancelled()) {
            TorromexWebClient webClient = new TorromexWebClient();
            String sendJson = new PushTokenPayloadBuilder().buildPushTokenPayload(pushToken, pushEnabled);

            SdkLogger.log(1, "Send push token to server " + sendJson);
            return webClient.updateDeviceData(sendJson, deviceModel.getInstall_id(), deviceModel.getAuth_token());
        }
        return null;
    }


    /**
     * Configure the SDK if push token was sent successfully
     * on Main Thread, after doInBackground
     * @param result The result returned from server
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            if(result != null) {
                JSONObject responseJSON = new JSONObject(result);
                // A missing or non-string code throws, and the catch below has the failed state
                // stored then.
                String code = (String) responseJSON.get("code");

                if (code.equals("201") || code.equals("200")) {

                    // The token is stored only on 200 or 201, so a later task with the same token
                    // is cancelled.
                    deviceModel.setSentTokenToServer(true);
                    deviceModel.setPush_token(pushToken);
                    this.storeFailedState(false);
                }
                else
                {
                    this.storeFailedState(true);
                }
            } else {
                //A null result means the request to the server failed
                this.storeFailedState(true);
            }
        }catch (Exception e){
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", "Error updating push token to server " + e.toString());
            this.storeFailedState(true);
        }
    }

    /**
     * Store the state that push token updating has failed
     * @param statusFailed Is the sending to server failed
     */
    private void storeFailedState(boolean statusFailed){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putBoolean("FSFailedPushToken", statusFailed);
        editor.apply();

        // The failed token is saved so it can be sent again later.
        if (statusFailed){
            //store current push token so it can be resent
            SharedPrefs.moveStringPref("FSPTResend", pushToken, context);
        }
    }


    /**
     * If task was cancelled, check if Torromex was already configured and update the token status
     * on Main Thread
     */
    @Override
    protected void onCancelled() {
        // A cancel caused by an unchanged token leaves the stored state untouched. Only a missing
        // Torromex id is recorded as a failure.
        if(deviceModel.getTorromex_id() == null) {
            this.storeFailedState(true);
        }
        Log.i("TorromexSDK", "Push token is the same, cancelling update");
    }
}
