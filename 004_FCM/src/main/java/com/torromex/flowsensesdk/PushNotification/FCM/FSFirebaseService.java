package com.torromex.flowsensesdk.PushNotification.FCM;

import android.os.Handler;
import android.util.Log;

import com.torromex.flowsensesdk.ErrorReporting.ErrorReporter;
import com.torromex.flowsensesdk.Helpers.PushTokenRegistrar;
import com.torromex.flowsensesdk.PushNotification.TorromexPushService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

public class FSFirebaseService extends FirebaseMessagingService {

    /**
     * All handling happens inside the TorromexHandlePush constructor, which runs synchronously on
     * the thread that delivers the message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
        new TorromexHandlePush(getApplicationContext(), remoteMessage.getData());
    }

    @Override
    public void onNewToken(final String token) {
        try {
            Handler handler = new Handler(getApplicationContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("TorromexSDK", "On New Token");
                    PushTokenRegistrar.handleTokenRefresh(getApplicationContext());

                    try {
                        // Default channels are created before the token is registered.
                        TorromexPushService.createDefaultNotificationChannels(getApplicationContext());
                        PushTokenRegistrar.registerToken(getApplicationContext());
                    } catch (IOException e) {
                        Log.e("TorromexSDK", "Could not get push token from FCM");
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });

        } catch (Exception e) {
            ErrorReporter.report(getApplicationContext(), e);
            Log.e("TorromexSDK", "Error retrieving token" + e.toString());
            e.printStackTrace();
        }


    }

}
