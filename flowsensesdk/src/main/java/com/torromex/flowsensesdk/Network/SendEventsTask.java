/*
 * Buffers one event JSON string in a Kinesis Firehose recorder and sends buffered records when the
 * device has an active connection. doInBackground builds Cognito credentials and a recorder that
 * stores records in the app's cache directory. It saves the first parameter to the stream
 * "torromex_events", then submits everything buffered. onPostExecute logs the recorder
 * description, or null after an error.
 */
package com.torromex.flowsensesdk.Network;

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

public class SendEventsTask extends AsyncTask<String, Void, String> {
    private Context context;


    public SendEventsTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... json) {
        try {
            // initialize the Amazon Cognito credentials provider, use your own identity pool id here.
            File file=context.getCacheDir();
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                   context,
                    "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.US_EAST_1 // Region
            );


            KinesisFirehoseRecorder recorder = new KinesisFirehoseRecorder(file, Regions.US_EAST_1, credentialsProvider);
            // Saved to disk before the connectivity check, so an event recorded offline stays in
            // the cache directory until a later submit.
            recorder.saveRecord(json[0].getBytes(), "torromex_events");

                //check if internet is on
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // getActiveNetworkInfo returns null with no network; either that or a
                // not-connected network skips the submit.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null){
                    if (activeNetwork.isConnected()) {
                        Log.i("TorromexSDK", "Connected to the Internet, sending Events");
                        try {
                            // Submission errors are only logged, and the recorder string is still
                            // returned.
                            recorder.submitAllRecords();

                        } catch (Exception e) {

                            //dont do anything if there is an error
                            Log.e("TorromexSDK","Error sending event: "+e.toString());

                        }


                    }
                }

            return recorder.toString();

        }catch(Exception e){
            ErrorLogger.logError(context, e);
        }


        return null;

    }

    @Override
    protected void onPostExecute(String response) {
        SdkLogger.log(1, "" + response);
    }
}
