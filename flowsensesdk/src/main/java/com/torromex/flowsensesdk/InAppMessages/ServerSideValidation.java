package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.TorromexWebClient;

import org.json.JSONObject;

/**
 * This class validates calls for in-app messages with the server in the background
 * @see OnServerValidation for providing callback
 */
public class ServerSideValidation extends AsyncTask<String, Void, String> {

    private final Context context;
    private OnServerValidation listener;

    public ServerSideValidation(Context context, OnServerValidation listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Runs before the background work. Cancelling here skips the request when the device has no
     * torromex id, so no network call is made for it.
     */
    @Override
    protected void onPreExecute() {

        // Do not validate if device is not registered
        if(DeviceModel.getInstance(this.context).getTorromex_id() == null)
            this.cancel(true);
    }

    @Override
    protected String doInBackground(String... params) {

        // Returning null means no request is sent. After a cancel, onCancelled runs in place of
        // onPostExecute.
        if (this.isCancelled())
            return null;

        TorromexWebClient client = new TorromexWebClient();

        DeviceModel deviceModel = DeviceModel.getInstance(this.context);

        return client.checkSegmentations(params[0], deviceModel.getInstall_id(), deviceModel.getAuth_token());
    }

    @Override
    protected void onPostExecute(String responseString) {

        // A null response, from a cancelled task or a failed request, calls neither onSuccess nor
        // onFailure.
        if (responseString != null) {
            try
            {
                JSONObject response;
                String code;

                response = new JSONObject(responseString);
                // "code" must be a JSON string. A numeric code throws a ClassCastException, which
                // the catch below only logs.
                code = (String) response.get("code");
                // Only the string codes "200" and "201" count as success. Any other code reaches
                // onFailure.
                if (code.equals("201") || code.equals("200"))
                {
                    boolean result;
                    result = response.getBoolean("result");

                    this.listener.onSuccess(result);
                }
                else
                {
                    this.listener.onFailure();
                }
            }
            catch (Exception e)
            {
                // Malformed JSON, a missing "result" or a wrong type ends here. The listener gets
                // onFailure in that case.
                Log.e("TorromexSDK", "Could not complete validation: " + responseString);
                this.listener.onFailure();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Logged for every cancellation of this task, whatever its cause.
        Log.i("TorromexSDK", "Device not registered, cancelling");
    }
}
