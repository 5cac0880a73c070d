package com.torromex.flowsensesdk.PushNotification.FCM;

import android.os.Handler;
import android.util.Log;

import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.errorreporting.ErrorReporter;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FSFirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The constructor does all the work: it forwards the payload to the app's receiver and
        // callback, then routes it. No reference is kept.
        TorromexHandlePush torromexHandlePush = new TorromexHandlePush(getApplicationContext(),
                remoteMessage.getData());
    }

    @Override
    public void onNewToken(String newToken) {
        try {
            final String pushToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");

            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
            // TorromexPushToken is an AsyncTask, and AsyncTask.execute must be called on the main
            // thread. The token is therefore handed to the main looper.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TorromexPushToken torromexPushToken = new TorromexPushToken(getApplicationContext(), pushToken);
                    torromexPushToken.execute();
                }
            });

            SdkLog.log(1, "Refreshed push token: " + pushToken);
        } catch (Exception e) {
            ErrorReporter.reportError(getApplicationContext(), e);
            Log.e("TorromexSDK", "Error retrieving token" + e.toString());
            e.printStackTrace();
        }
    }
}
