/*
 * Gets the Firebase push token and hands it to a TorromexPushToken task. refreshPushToken
 * initializes Firebase, then fetchToken starts a worker thread that fetches the token and posts it
 * to the main looper, where the task is executed. The call returns at once and the token arrives
 * later; failures on the worker thread are only logged.
 */
package com.torromex.flowsensesdk.Helpers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.torromex.flowsensesdk.PushNotification.FCM.TorromexPushToken;
import com.torromex.flowsensesdk.SdkLog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class PushTokenUpdater {

    /**
     * Token retrieval blocks, so it runs on its own thread. Firebase is initialized first
     * because FirebaseInstanceId needs a default FirebaseApp.
     */
    public static void refreshPushToken(final Context context) {
        Log.i("TorromexSDK", "Initializing push service");
        initFirebase(context);
        try {
            fetchToken(context);
        } catch (IOException e) {
            Log.e("TorromexSDK", "Could not request push token here");
        }
    }

    public static void initFirebase(Context context) {
        FirebaseApp.initializeApp(context.getApplicationContext());
    }

    /**
     * The token is fetched on its own thread, as the main thread may not ask for it.
     */
    public static void fetchToken(final Context context) throws IOException {
        Thread pushThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this worker thread until Firebase answers or throws.
                    String token = FirebaseInstanceId.getInstance().getToken("YOUR_GCM_SENDER_ID", "FCM");
                    SdkLog.log(1,"Torromex Push Token: " + token);

                    // A null token is still sent, as an empty string.
                    if(token == null){
                        token = "";
                    }

                    final String pushToken = token;
                    // Built from the application context's main looper, so it works whatever
                    // thread the caller started from.
                    Handler mainHandler = new Handler(context.getApplicationContext().getMainLooper());
                    // TorromexPushToken is an AsyncTask, and AsyncTask.execute must be called on the main
                    // thread. The token is therefore handed to the main looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TorromexPushToken torromexPushToken = new TorromexPushToken(context, pushToken);
                            torromexPushToken.execute();
                        }
                    });
                } catch (Exception e) {
                    Log.e("TorromexSDK", "Could not request push token here");
                    e.printStackTrace();
                }
            }
        });

        // The thread is neither named nor joined, so refreshPushToken returns before the token is
        // known.
        pushThread.start();
    }
}
