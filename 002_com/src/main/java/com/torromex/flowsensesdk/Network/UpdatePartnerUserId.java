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

/**
 * Sends the partner user id. On failure the id is kept under FSPUIDResend and
 * FSFailedPartnerUserID is set.
 */
public class UpdatePartnerUserId extends AsyncTask<Object, Void, String> {
    private Context context;
    private DeviceModel deviceModel;

    private String partnerUserId;
    private boolean sendLater = false;

    public UpdatePartnerUserId(Context ctx, String puid) {
        context = ctx;
        deviceModel = DeviceModel.getInstance(context);
        this.partnerUserId = puid;
    }

    /**
     * true stores the id for resending; false clears it by passing null.
     */
    private void storeFailure(boolean fail) {
        SharedPrefs.saveBoolean("FSFailedPartnerUserID", fail, context);
        if (fail)
            SharedPrefs.moveStringPref("FSPUIDResend", partnerUserId, context);
        else
            SharedPrefs.moveStringPref("FSPUIDResend", null, context);
    }

    @Override
    protected String doInBackground(Object... params) {
        if (!isCancelled()) {
            TorromexWebClient webClient = new TorromexWebClient();
            String postJson = JsonBuilder.buildKeyValueJson("partner_user_id", partnerUserId);
            SdkLogger.log(1, "Partner User ID " + postJson);
            return webClient.updateDeviceData(postJson, deviceModel.getInstall_id(), deviceModel.getAuth_token());
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Before registration the id is queued for later. sendLater selects the message logged in
        // onCancelled.
        if (deviceModel.getTorromex_id() == null) {
            storeFailure(true);
            sendLater = true;
            // An id equal to the stored one skips the request and leaves the failure state
            // unchanged.
            cancel(true);        } else if (deviceModel.getPartner_user_id().equals(partnerUserId))
            cancel(true);
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update Partner User ID");
        SdkLogger.log(1, result + "");
        if (result != null) {
            try {
                // Only the string codes "200" and "201" count as success. A parse or cast error is
                // just logged and leaves the failure state unchanged.
                String code = (String) new JSONObject(result).get("code");
                if (code.equals("201") || code.equals("200")) {
                    deviceModel.setPartner_user_id(partnerUserId);
                    storeFailure(false);
                } else {
                    storeFailure(true);
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        } else {
            // A null response counts as a failure, so the id is kept for resending.
            try {
                storeFailure(true);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (sendLater)
            Log.i("TorromexSDK", "Device is not registered yet, sending PUID later");
        else
            Log.i("TorromexSDK", "PartnerUserID is the same, cancelling update");
    }
}
