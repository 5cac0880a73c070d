/*
 * Registers the device with the backend and, once the server accepts it, starts the follow-up
 * work. execute() runs register() on a background thread. register() fills the shared DeviceModel
 * singleton with the SDK version, a new install id and the advertising id, then builds the payload
 * and posts it. The response string reaches handleRegistrationResponse() on the UI thread. A 200
 * or 201 stores the returned ids, fetches a push token on a separate thread, replays failed
 * requests and raises the flag that asks for POIs.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.PushNotification.FCM.TorromexPushToken;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.payload.DeviceInfoPayloadBuilder;
import com.torromex.flowsensesdk.storage.SecurePrefs;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDevice extends AsyncTask<String, Object, String> {

    /**
     * Shared singleton: the install id and auth token kept here are what the other network tasks
     * read back for their own requests.
     */
    private DeviceModel deviceModel;
    private Context context;

    public RegisterDevice(Context context){
        this.context = context;
        deviceModel = DeviceModel.getInstance(this.context);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... strings) {
        return register(strings);
    }

    @Override
    protected void onPostExecute(String response) {
        handleRegistrationResponse(response);
    }

    /**
     * Runs off the UI thread because the advertising-id lookup and the HTTP post both block. It
     * returns the raw response body from postDeviceData, and onPostExecute passes that on
     * unchanged.
     */
    protected String register(String... strings) {
        deviceModel.setSdk_version("4.0.4.0");

        // Each call creates a fresh random install id, so registering again replaces the id that
        // later update, arrival and departure requests send.
        String uuid = UUID.randomUUID().toString();

        deviceModel.setInstall_id(uuid);

        // The advertising lookup can throw. The exception is only logged, and registration goes on
        // without those two values.
        try {
            deviceModel.setAdvertising_id(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
            deviceModel.setAd_enabled(AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled());
        }catch (Exception e){
            Log.e("TorromexSDK", e.toString());

        }

        TorromexWebClient apiClient = new TorromexWebClient();

        String registrationJSON = new DeviceInfoPayloadBuilder(context).buildDeviceInfoPayload();
        String logString = "Registering device " + registrationJSON;
        SdkLog.log(1, logString);
        String result = apiClient.postDeviceData(registrationJSON, deviceModel.getAuth_token());

        return result;
    }

    /**
     * Success stores the partner, torromex and campaign ids from the response. A missing key
     * throws and stops before push setup and the retries. A null response does nothing.
     */
    protected void handleRegistrationResponse(String inputJsonString){
        try {
            if(inputJsonString != null) {
                JSONObject root = new JSONObject(inputJsonString);
                // The cast means a numeric code value throws ClassCastException. That exception
                // lands in the generic catch and is reported through ErrorLogger instead of only
                // being logged.
                String statusCode = (String) root.get("code");

                if (statusCode.equals("201") || statusCode.equals("200")) {
                    //201 means the request was accepted and created
                    //200 means the request was accepted
                    Log.i("TorromexSDK", "Successfully registered device");

                    SdkLog.log(1, "Registered device: " + root.toString());

                    deviceModel.setPartner_id((String) root.get("partner_uuid"));
                    deviceModel.setTorromex_id((String) root.get("torromex_uuid"));
                    deviceModel.setCampaign_id((String) root.get("campaign_uuid"));

                    // FirebaseInstanceId.getToken with a sender id blocks and must not run on the
                    // main thread, where onPostExecute executes, so it gets its own thread. The
                    // retries below run in parallel with it.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("TorromexSDK", "Initializing push service");
                            FirebaseApp.initializeApp(context.getApplicationContext());
                            try {
                                String senderID = "YOUR_FCM_SENDER_ID";
                                String subType = "FCM";
                                String token = FirebaseInstanceId.getInstance().getToken(senderID, subType);
                                SdkLog.log(1, "Torromex Push Token: " + token);

                                // A null token is still sent, as an empty string, rather than
                                // skipped.
                                final String tokenCopy;
                                if (token != null)
                                    tokenCopy = token;
                                else
                                    tokenCopy = "";

                                TorromexPushToken fpt = new TorromexPushToken(context, tokenCopy);
                                fpt.execute(new Object[0]);
                            } catch (Exception e) {
                                Log.e("TorromexSDK", "Could not request token");
                                e.printStackTrace();
                            }
                        }
                    });

                    thread.start();

                    //Resend potential failed requests
                    RetryFailedRequests retryFailedRequests = new RetryFailedRequests();
                    // Replays every request whose failure flag is currently set; see
                    // RetryFailedRequests for which flags are checked.
                    retryFailedRequests.resendFailedRequests(context);
                    // Written only on success; a failed or unparsable registration leaves this
                    // flag as it was.
                    SecurePrefs.storeBoolean("FSShouldRequestPOIs", true, context);

                } else {
                    Log.e("TorromexSDK", "Could not complete registration: " + inputJsonString);
                }
            }
        }catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e){
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", "Erro " + e.toString());
        }
    }
}
