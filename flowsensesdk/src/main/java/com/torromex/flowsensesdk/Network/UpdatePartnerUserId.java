package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.Helpers.JsonBuilder;
import com.torromex.flowsensesdk.storage.SecurePrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class sends a new PartnerUserId to the API.
 * We first check if the supplied PUID is in fact new.
 * If it's new we push it to the API
 * If the push fails, it will resend later.
 */
public class UpdatePartnerUserId extends AsyncTask<Object, Void, String> {

    private Context context;
    private DeviceModel deviceModel;
    private String partnerUserId;
    private boolean registrationPending = false;

    public UpdatePartnerUserId(Context context, String partnerUserId){
        this.context = context;
        this.deviceModel = DeviceModel.getInstance(context);
        this.partnerUserId = partnerUserId;
    }


    /**
     * Not registered yet: the id is saved for resending after registration and the task stops. The
     * same id as already stored: nothing is sent. Otherwise the request goes out.
     */
    @Override
    protected void onPreExecute() {
        if(deviceModel.getTorromex_id() == null) {
            savePartnerUserIdState(true);
            // Read by onCancelled to pick which reason to log.
            registrationPending = true;
            cancel(true);
        }else if(deviceModel.getPartner_user_id().equals(partnerUserId)){
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        return sendPartnerUserId(params);

    }

    @Override
    protected void onPostExecute(String response) {
        handlePartnerUserIdResponse(response);
    }

    protected void onCancelled() {
        if(registrationPending){
            Log.i("TorromexSDK", "Device is not registered yet, sending PUID later");
        }else {
            Log.i("TorromexSDK", "PartnerUserID is the same, cancelling update");
        }
    }

    protected String sendPartnerUserId(Object... params){
        if(!isCancelled()){
            TorromexWebClient apiClient = new TorromexWebClient();
            String partnerJSON = JsonBuilder.buildKeyValueJson("partner_user_id", partnerUserId);

            String logString = "Partner User ID " + partnerJSON;
            SdkLog.log(1, logString);
            String result = apiClient.updateDeviceData(partnerJSON, deviceModel.getInstall_id(), deviceModel.getAuth_token());


            return result;
        }

        return null;
    }

    /**
     * Only a "code" of "200" or "201" records the id as sent. Any other code, or a null response,
     * marks it for resending. A missing or non-string "code" throws and is only logged, leaving
     * the stored state as it was.
     */
    protected void handlePartnerUserIdResponse(String inputJsonString){
        JSONObject root;
        Log.i("TorromexSDK", "Update Partner User ID");
        SdkLog.log(1, inputJsonString + "");

        try {
            if(inputJsonString != null) {
                root = new JSONObject(inputJsonString);
                String statusCode = (String) root.get("code");

                if (statusCode.equals("201") || statusCode.equals("200")) {
                    //201 means the request was accepted and created
                    //200 means the request was accepted

                    //Set the new Partner User ID
                    deviceModel.setPartner_user_id(partnerUserId);
                    savePartnerUserIdState(false);

                }else{
                    savePartnerUserIdState(true);
                }
            }else{
                savePartnerUserIdState(true);
            }
        }catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        }catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    /**
     * FSFailedPartnerUserID and FSPUIDResend change together. A failure stores the id that
     * resendFailedRequests will send again, and success clears it.
     */
    private void savePartnerUserIdState(boolean failed){
        SecurePrefs.storeBoolean("FSFailedPartnerUserID", failed, context);
        if(failed){
            SecurePrefs.storeString("FSPUIDResend", partnerUserId, context);
        }else{
            SecurePrefs.storeString("FSPUIDResend", null, context);
        }
    }
}
