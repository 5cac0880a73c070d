/*
 * Buffers one event string in Kinesis Firehose local storage under the app cache directory. When
 * the device has a network connection, it uploads all buffered records. The event is the first
 * execute() argument. The recorder's string form is returned and written to SdkLog on the UI
 * thread. Records saved while offline stay on disk and go out with the next call made while
 * connected.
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
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.io.File;

public class SendEventsToFirehose extends AsyncTask<String, Void, String> {

    private Context context;

    public SendEventsToFirehose(Context context){
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        return saveAndSubmitEvent(params);

    }

    @Override
    protected void onPostExecute(String response) {
        logEventResult(response);
    }

    protected String saveAndSubmitEvent(String... params){

        // The directory where we'll store buffered files
        File directory = context.getCacheDir();

        // Create the provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context,
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.US_EAST_1);

        // Create the client with the credentials and provider
        KinesisFirehoseRecorder recorder = new KinesisFirehoseRecorder(directory,
                Regions.US_EAST_1,
                credentialsProvider);

        try{
            // Written to the torromex_events stream using the platform default charset. A save
            // failure, including a call with no arguments, is reported, and the method still tries
            // to submit what is already buffered.
            recorder.saveRecord(params[0].getBytes(), "torromex_events");
        }catch (Exception e){
            ErrorLogger.logError(context, e);
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // first.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();


        if(isConnected){
            Log.i("TorromexSDK", "Connected to the Internet, sending Events");
            try {
                // Sends every buffered record, not only the one just saved.
                recorder.submitAllRecords();
            } catch (Exception e) {
                Log.e("TorromexSDK", "Error sending event: " + e.toString());
            }
        }

        // The returned string is only logged; nothing checks it for success.
        return recorder.toString();
    }

    protected void logEventResult(String inputString){
        String logString = "" + inputString;
        SdkLog.log(1, logString);
    }
}
