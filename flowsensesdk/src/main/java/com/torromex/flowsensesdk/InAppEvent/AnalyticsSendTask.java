/*
 * Queues one analytics JSON string in a Kinesis Firehose recorder that keeps records under the app
 * cache directory, then uploads every queued record when a network connection is active. The two
 * constructor flags pick the delivery stream. The task result is the recorder's string form, which
 * is logged on the UI thread after the background work ends.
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

public class AnalyticsSendTask extends AsyncTask<String, Void, String> {

    private Context context;
    private Boolean isPush;
    private Boolean isInApp;


    public AnalyticsSendTask(Context context, Boolean isPush, Boolean isInApp) {
        this.context = context;
        this.isPush = isPush;
        this.isInApp = isInApp;

    }

    @Override
    protected String doInBackground(String... arg0) {

        try {
            // Pending records live under the cache directory, so a record saved while offline
            // stays queued for a later run's submitAllRecords.
            File cacheDir = context.getCacheDir();
            CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(context, "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.US_EAST_1);
            KinesisFirehoseRecorder kinesisRecorder = new KinesisFirehoseRecorder(cacheDir, Regions.US_EAST_1, cognitoProvider);

            // isPush is checked first, so (true, true) goes to push_analytics and (false, false)
            // falls through to inapp_analytics. Both flags are Boolean objects unboxed here, so a
            // null flag throws and lands in the outer catch.
            if(isPush) {
                kinesisRecorder.saveRecord(arg0[0].getBytes(), "push_analytics");
            } else if (isInApp) {
                kinesisRecorder.saveRecord(arg0[0].getBytes(), "inapp_messages");
            } else {
                kinesisRecorder.saveRecord(arg0[0].getBytes(), "inapp_analytics");
            }


            // Saving happens before the connectivity check so that an event recorded offline is
            // still queued.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                SdkLogger.log(1, "Connected to the Internet, sending In App Analytics");

                try {
                    // An upload failure is only logged: the saved records stay cached, and the
                    // recorder string is still returned.
                    kinesisRecorder.submitAllRecords();
                } catch (Exception e) {
                        Log.e("TorromexSDK", "Error sending analytics: " + e.toString());
                }
            }


            return kinesisRecorder.toString();
        }
        catch(Exception e)
        {
            // Any earlier failure, including an empty arg0, is reported, and the task returns
            // null.
            ErrorLogger.logError(context, e);
            return null;
        }

    }

    @Override
    protected void onPostExecute(String result) {
        // Appending "" makes a null result print as "null" instead of throwing.
        SdkLogger.log(1, result + "");
    }

}
