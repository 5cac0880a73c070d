/*
 * Fetches the Google Play Services advertising ID on a background thread, then on the main thread
 * compares it with the ID stored in DeviceModel. When the ID has changed, the stored id is reset
 * and the scheduler's pending data is sent.
 */
package com.torromex.flowsensesdk.payload;

import android.content.Context;
import android.os.AsyncTask;

import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
    private Context context;

    public AdvertisingIdTask(Context context_){
        context = context_;
    }

    @Override
    protected String doInBackground(Void ... params) {
        return fetchAdvertisingId(params);
    }

    @Override
    protected void onPostExecute(String obj){
        handleAdvertisingId(obj);
    }

    protected String fetchAdvertisingId(Void ... params){
        String advertising_id = null;
        try {
            // This call blocks, so it belongs in doInBackground. Any failure, such as Play
            // Services being unavailable, leaves the result null.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertising_id = info.getId();
        } catch (Exception e) {
            SdkLog.log(1, "Advertising ID null");
        }

        return advertising_id;
    }

    /**
     * A null ID changes nothing. A different ID clears the value set through setTorromex_id and
     * then calls sendPending.
     */
    protected void handleAdvertisingId(String aid) {
        if (aid == null) return;

        DeviceModel deviceModel = DeviceModel.getInstance(context);
        // If no ID is stored yet, the getter's null never equals aid, so a first successful fetch
        // counts as a change.
        if (!aid.equals(deviceModel.getAdvertising_id())){
            deviceModel.setTorromex_id(null);
            LocationScheduler locationScheduler = LocationScheduler.getInstance(context);
            locationScheduler.sendPendingData();
        }
    }
}
