/*
 * Runs on a background thread to save the first string argument as a record for one of three
 * Firehose delivery streams, chosen by the push and in-app flags. It uploads every stored record
 * only when the device reports an active connection. Records saved while offline stay in the app
 * cache directory. Any failure goes to the error logger and yields a null result.
 */
package com.torromex.flowsensesdk.InAppEvent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.io.File;

/**
 *
 * Class used to send in app event to firehose
 */
public class InAppEventSender extends AsyncTask<String, Void, String> {

    private Context context;
    private Boolean isPush;
    private Boolean isInApp;

    public InAppEventSender(Context context, Boolean isPush, Boolean isInApp) {
        this.context = context;
        this.isPush = isPush;
        this.isInApp = isInApp;
    }

    @Override
    protected String doInBackground(String... strings) {
        KinesisFirehoseRecorder firehoseRecorder = null;
        try {
            File cacheDir = context.getCacheDir();
            CognitoCachingCredentialsProvider cognitoProvider =
                    new CognitoCachingCredentialsProvider(context,
                            "YOUR_COGNITO_IDENTITY_POOL_ID",
                            Regions.US_EAST_1);
            firehoseRecorder =
                    new KinesisFirehoseRecorder(cacheDir,
                            Regions.US_EAST_1, cognitoProvider);
            // The push flag wins when both flags are true; a null flag fails on unboxing and is
            // caught below.
            if(isPush){
                // With no arguments, indexing fails, the error is logged and null is returned.
                firehoseRecorder.saveRecord(strings[0].getBytes(), "push_analytics");

            } else if (isInApp) {
                firehoseRecorder.saveRecord(strings[0].getBytes(), "inapp_messages");
            } else {
                firehoseRecorder.saveRecord(strings[0].getBytes(), "inapp_analytics");
            }

            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
            }else{
                SdkLogger.log(1, "Connected to the Internet, sending In App Analytics");
                // Upload errors are caught here, so the recorder's string is still returned.
                try {
                    firehoseRecorder.submitAllRecords();
                } catch(Exception e) {
                    Log.e("TorromexSDK","Error sending analytics: " + e.toString());
                }
            }

            return firehoseRecorder.toString();

        } catch(Exception e) {
            ErrorLogger.logError(context,e);

        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Concatenating with an empty string lets a null result be logged as text.
        SdkLogger.log(1, ""+s);
    }
}
