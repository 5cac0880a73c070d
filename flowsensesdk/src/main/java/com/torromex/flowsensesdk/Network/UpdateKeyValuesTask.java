/*
 * Sends a caller-supplied request body to the device-data update endpoint in the background, using
 * the install id and auth token of the shared DeviceModel. On a success code it then resets the
 * unsent entries of the key values database. The caller passes the body as the first execute
 * argument, and the database is touched only after the server confirms.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.KeyValues.KeyValuesDatabase;
import com.torromex.flowsensesdk.KeyValues.KeyValuesOpenHelper;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateKeyValuesTask extends AsyncTask<String, Void, String> {
    private DeviceModel device;
    private Context context;
    private String requestData;

    public UpdateKeyValuesTask(Context context) {
        this.device = DeviceModel.getInstance(context);
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        TorromexWebClient sendData = new TorromexWebClient();
        // Only the first argument is used, so execute must be given at least one or this index
        // throws.
        requestData = strings[0];
        return sendData.updateDeviceData(requestData, device.getInstall_id(), device.getAuth_token());
    }

    /**
     * Called with the server response; on a 200 or 201 code the key values database is reset.
     */
    @Override
    protected void onPostExecute(String s) {
        Log.i("TorromexSDK", "Update Key Values");
        SdkLogger.log(1, "" + s);

        if (s != null) {
            try {
                JSONObject json = new JSONObject(s);
                // A missing code throws JSONException and a non-string code fails the cast into
                // the second catch; either way nothing is reset and the error is only logged.
                String code = (String) json.get("code");
                if (code.equals("201") || code.equals("200")) {
                    KeyValuesOpenHelper dbHelper = KeyValuesOpenHelper.getInstance(context);
                    KeyValuesDatabase keyValuesDb = KeyValuesDatabase.getInstance(dbHelper);
                    keyValuesDb.resetUnsent();
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }
    }
}
