/*
 * Runs as an AsyncTask that stores one analytics payload in a Kinesis Firehose recorder backed by
 * the app cache directory. When a network connection is active, it then submits every queued
 * record. The push flag picks the stream: push_analytics when true, inapp_analytics otherwise.
 * doInBackground does the work through sendRecords, and onPostExecute logs the result on the UI
 * thread.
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
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.io.File;

public class AnalyticsSender extends AsyncTask<String, Void, String> {

    private Context context;
    /**
     * If this is null, the if in sendRecords throws when it unboxes the value.
     */
    private Boolean push = false;

    public  AnalyticsSender(Context context, Boolean push){
        this.context = context;
        this.push = push;

    }

    /**
     * Only data[0] is recorded and extra arguments are ignored. An empty call fails inside the
     * try, is logged, and still goes on to the submit step.
     */
    protected  String sendRecords(String... data){

        File cacheDir = context.getCacheDir();

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                this.context,
                "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
                Regions.US_EAST_1 //Region
        );


        // Records are kept under cacheDir, so ones saved while offline stay queued for a later
        // submitAllRecords.
        KinesisFirehoseRecorder recorder = new KinesisFirehoseRecorder(cacheDir, Regions.US_EAST_1, credentialsProvider);

        try{
            if (push) {
                recorder.saveRecord(data[0].getBytes(), "push_analytics");
            }else{
                recorder.saveRecord(data[0].getBytes(), "inapp_analytics");
            }
        }catch (Exception e){
            ErrorLogger.logError(this.context, e);
        }

        ConnectivityManager cm =
                (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. Without a connection
        // the record is only saved to disk.
        if(activeNetwork != null && activeNetwork.isConnected()){
            SdkLog.log(1, "Connected to the Internet, sending In App Analytics");
            try{
                recorder.submitAllRecords();
            }catch (Exception e){
                String err = e.toString();
                Log.e("TorromexSDK","Error sending analytics: "+err);
            }
        }

        // The recorder's string form is returned only so that onPostExecute can log it.
        return recorder.toString();
    }

    protected void logResult(String result) {
        SdkLog.log(1, ""+result);
    }

    @Override
    protected void onPostExecute(String result) {
        logResult(result);
    }

    @Override
    protected String doInBackground(String... data) {
        return sendRecords(data);

    }

}
