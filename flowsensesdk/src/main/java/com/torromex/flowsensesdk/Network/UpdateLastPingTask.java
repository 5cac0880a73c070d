/*
 * Fetches the last ping in the background from the web client, using the first two execute
 * arguments, and logs the raw response on the main thread; nothing is stored.
 */
package com.torromex.flowsensesdk.Network;

import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.SdkLogger;

public class UpdateLastPingTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... strings) {
        SdkLogger.log(1, "doInBackground update last ping");
        TorromexWebClient sendData = new TorromexWebClient();
        return sendData.getLastPing(strings[0], strings[1]);
    }

    @Override
    protected void onPostExecute(String s) {
        Log.i("TorromexSDK", "" + s);

    }
}
