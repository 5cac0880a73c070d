/*
 * Registers the device with the backend on a background thread. onPreExecute uses the shared
 * DeviceModel's registering flag so that a second task cancels itself while one is in flight.
 * doInBackground stamps the model with SDK version, OS level, a fresh install id and
 * advertising-id info. It then checks for root, builds the JSON payload and posts it with the auth
 * token. onPostExecute clears the flag and parses the response. On a 200 or 201 code it stores the
 * returned ids, then refreshes the push token, resends failed requests, flags a POI request and
 * asks for in-app messages.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.payload.DeviceInfoPayloadBuilder;
import com.torromex.flowsensesdk.Helpers.PushTokenUpdater;
import com.torromex.flowsensesdk.InAppMessages.TorromexAskInappMessages;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.scottyab.rootbeer.RootBeer;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrationTask extends AsyncTask<String, Object, String> {
    private Context context;
    private DeviceModel deviceModel;
    private String campaign;

    /**
     * When true, the real advertising id is replaced by the value stored under "FSFakeAdId", which
     * is null if nothing was saved.
     */
    private boolean useFakeAdId = false;

    public DeviceRegistrationTask(Context ctx) {
        context = ctx;
        deviceModel = DeviceModel.getInstance(context);
    }

    public DeviceRegistrationTask(Context ctx, String campaign, boolean useFakeAdId) {
        context = ctx;
        deviceModel = DeviceModel.getInstance(context);
        this.campaign = campaign;
        this.useFakeAdId = useFakeAdId;
    }

    @Override
    protected String doInBackground(String... params) {
        // A task cancelled in onPreExecute does no work. AsyncTask then calls onCancelled instead
        // of onPostExecute, so the duplicate never clears the flag owned by the running task.
        if (!isCancelled()) {
            deviceModel.setSdk_version("5.0.7");
            deviceModel.setOs_version(android.os.Build.VERSION.SDK_INT);
            // A new random id on every registration, not one kept per install.
            deviceModel.setInstall_id(UUID.randomUUID().toString());

            try {
                // getAdvertisingIdInfo blocks and must run off the main thread. If it throws, the
                // advertising fields keep their old values and registration still goes ahead.
                String adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                if (useFakeAdId)
                    adId = SharedPrefs.loadString("FSFakeAdId", null, context);
                deviceModel.setAdvertising_id(adId);
                deviceModel.setAd_enabled(AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled());
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
            TorromexWebClient webClient = new TorromexWebClient();
            // Stays null when the root check throws, and that null is passed on to the payload
            // builder.
            Boolean isRooted = null;            try {
                RootBeer rooted = new RootBeer(context);
                isRooted = rooted.isRooted();
            } catch (Exception e) {
                Log.e("TorromexSDK", "Could not determine if device is rooted");
            }
            DeviceInfoPayloadBuilder deviceInfoBuilder = new DeviceInfoPayloadBuilder(context);
            String postJson = deviceInfoBuilder.buildDeviceInfoPayload(campaign, useFakeAdId, isRooted);
            SdkLogger.log(1, "Registering device " + postJson);
            return webClient.postDeviceData(postJson, deviceModel.getAuth_token());
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before any background work, so the check and the set happen in
        // order on one thread.
        if (deviceModel.isDeviceRegistering())
            cancel(true);
        else
            deviceModel.setIsDeviceRegistering(true);
    }

    public void onRegistrationFinished() {

    }

    @Override
    protected void onPostExecute(String result) {
        // Cleared first, so a bad or failed response cannot block later registrations.
        deviceModel.setIsDeviceRegistering(false);
        if (result != null) {
            try {
                JSONObject jObject = new JSONObject(result);
                // The cast needs "code" to be a JSON string. A numeric code throws
                // ClassCastException, which lands in the generic catch and goes to ErrorLogger.
                String code = (String) jObject.get("code");
                if (code.equals("201") || code.equals("200")) {
                    Log.i("TorromexSDK", "Successfully registered device");
                    SdkLogger.log(1, "Registered device: " + jObject.toString());
                    // A missing key throws JSONException partway through, leaving ids set before
                    // it stored and skipping every later step.
                    deviceModel.setPartner_id((String) jObject.get("partner_uuid"));                    deviceModel.setTorromex_id((String) jObject.get("torromex_uuid"));                    deviceModel.setCampaign_id((String) jObject.get("campaign_uuid"));

                    // Runs after the ids are stored, so the resent and follow-up requests see the
                    // new torromex id.
                    PushTokenUpdater.refreshPushToken(context);
                    (new Resender()).resendFailedRequests(context, false);
                    // Saved so other code knows to fetch points of interest after a successful
                    // registration.
                    SharedPrefs.saveBoolean("FSShouldRequestPOIs", true, context);

                    TorromexAskInappMessages.askForNewInappMessages(context);
                } else
                    Log.e("TorromexSDK", "Could not complete registration: " + result);
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                ErrorLogger.logError(context, e);
                Log.e("TorromexSDK", "Erro " + e.toString());
            }
        }
        try {
            // Hook called after every outcome, including a null result. An exception thrown by an
            // override is logged instead of escaping onPostExecute.
            onRegistrationFinished();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not call onFinishedRunning");
        }
    }
}
