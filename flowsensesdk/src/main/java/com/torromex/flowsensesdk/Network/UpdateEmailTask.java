/*
 * Updates the device's email on the server, skipping unchanged values and queuing the value when
 * the device is not registered. onPreExecute decides whether to cancel, doInBackground posts the
 * email as key-value JSON, and onPostExecute saves it into DeviceModel only on a 200 or 201 code.
 * setFailedEmail keeps FSFailedEmail and FSEmailResend in step, and Resender reads both to start
 * this task again.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.Helpers.JsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailTask extends AsyncTask<Object, Void, String> {
    private Context context;
    private DeviceModel device;
    private String email;

    /**
     * Set only in onPreExecute so onCancelled can tell the unregistered case from an unchanged
     * email.
     */
    private boolean notRegistered = false;


    public UpdateEmailTask(Context context, String email){
        this.context = context;
        this.device = DeviceModel.getInstance(context);
        this.email = email;
    }

    /**
     * A failure stores this email under FSEmailResend for Resender; success passes null for the
     * same key.
     */
    private void setFailedEmail(boolean failed){
        SharedPrefs.saveBoolean("FSFailedEmail", failed, context);

        if(failed){
            SharedPrefs.moveStringPref("FSEmailResend", email, context);
        }else{
            SharedPrefs.moveStringPref("FSEmailResend", null, context);
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        // Needed because doInBackground still runs after onPreExecute cancels; returning null
        // skips the request, and onCancelled runs in place of onPostExecute.
        if(!isCancelled()) {
            TorromexWebClient webClient = new TorromexWebClient();
            String json = JsonBuilder.buildKeyValueJson("email", email);
            SdkLogger.log(1, "Email " + json);
            return webClient.updateDeviceData(json, device.getInstall_id(), device.getAuth_token());
        }else{
            return null;
        }

    }

    @Override
    protected void onPreExecute(){
        // A device without a Torromex id is not registered yet. The email is queued for
        // Resender and this request is dropped.
        if(device.getTorromex_id()==null){
            setFailedEmail(true);
            notRegistered = true;
            this.cancel(true);
        }else if(device.getEmail().equals(email)){
            //cancel task if email didnt change
            this.cancel(true);
        }
    }

    @Override
    protected void onPostExecute(String response){

        Log.i("TorromexSDK", "Update Email");
        SdkLogger.log(1, ""+ response);
        if(response!=null){
            try {

                JSONObject json = new JSONObject(response);
                String code = (String) json.get("code");
                // The device email is set only on success, so a later task with the same address
                // is cancelled in onPreExecute while a failed one is retried.
                if(code.equals("201") || code.equals("200")){
                    //update email is successful
                    device.setEmail(email);
                    setFailedEmail(false);
                } else {
                    //Error, retry post
                    setFailedEmail(true);
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
                // Unlike the other update tasks here, an unreadable reply also marks the email as
                // failed.
                setFailedEmail(true);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
                setFailedEmail(true);
            }
        }else {
            try {
                setFailedEmail(true);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }


    }

    @Override
    protected void onCancelled(){
        if(notRegistered) {
            Log.i("TorromexSDK", "Device is not registered yet, sending Email later");
        }else{
            Log.i("TorromexSDK", "Email is the same, cancelling update");
        }
    }
}
