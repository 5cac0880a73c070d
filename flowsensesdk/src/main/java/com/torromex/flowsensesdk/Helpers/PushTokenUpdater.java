package com.torromex.flowsensesdk.Helpers;

import android.content.Context;
import android.util.Log;

import com.torromex.flowsensesdk.PushNotification.FCM.TorromexPushToken;
import com.torromex.flowsensesdk.SdkLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class PushTokenUpdater {

    public static void refreshPushToken(final Context context) {
        Log.i("TorromexSDK", "Initializing push service");
        initFirebase(context);
        try {
            fetchToken(context);
        } catch (IOException e) {
            Log.e("TorromexSDK", "Could not request push token here");
        }
    }

    /**
     * FirebaseInstanceId needs a default FirebaseApp, so this runs before the token is asked for.
     */
    public static void initFirebase(Context context) {
        FirebaseApp.initializeApp(context.getApplicationContext());
    }

    /**
     * Token retrieval blocks and throws on the main thread, so it runs on its own thread and the
     * token is then sent with TorromexPushToken.
     */
    public static void fetchToken(final Context context) throws IOException {
        Thread pushThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken("YOUR_GCM_SENDER_ID", "FCM");
                    SdkLogger.log(1,"Torromex Push Token: " + token);

                    // A null token is still sent, as an empty string.
                    if(token == null){
                        token = "";
                    }

                    new TorromexPushToken(context, token).execute();
                } catch (Exception e) {
                    Log.e("TorromexSDK", "Could not request push token here");
                    e.printStackTrace();
                }
            }
        });

        pushThread.start();
    }
}
