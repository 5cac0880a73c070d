package com.torromex.flowsensesdk.PushNotification.FCM;

import android.os.Handler;
import android.util.Log;

import com.torromex.flowsensesdk.Helpers.PushTokenUpdater;
import com.torromex.flowsensesdk.PushNotification.TorromexPushService;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

/**
 * Each incoming FCM message is passed to TorromexHandlePush, and the new-token callback only
 * schedules work on the main thread.
 */
public class FSFirebaseService extends FirebaseMessagingService{

    /**
     * Receive push from FCM, and handle it.
     * Check {@link TorromexHandlePush} for how push is being handled
     * @param remoteMessage The Remote message from Firebase
     */
    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        // TorromexHandlePush does all its work in its constructor, so the object is not kept.
        new TorromexHandlePush(getApplicationContext(), remoteMessage.getData());
    }

    /**
     * Send the new token to server
     * @param s The new push token
     */
    @Override public void onNewToken(String s) {
        try {
            // The token work is posted to the main looper, so it runs after onNewToken returns.
            // Exceptions thrown inside the Runnable never reach the outer catch.
            Handler h = new Handler(getApplicationContext().getMainLooper());
            h.post(new Runnable() {
                @Override public void run() {
                    Log.i("TorromexSDK", "On New Token");
                    PushTokenUpdater.initFirebase(getApplicationContext());
                    try {
                        TorromexPushService.createDefaultNotificationChannels(getApplicationContext());
                        PushTokenUpdater.fetchToken(getApplicationContext());
                    } catch (IOException e) {
                        Log.e("TorromexSDK", "Could not get push token from FCM");
                    }catch (Exception e){
                        // Other failures are logged
                        Log.e("TorromexSDK", e.toString());
                    }

                }
            });

        }catch(Exception e){
            // Only failures while creating the Handler or posting the Runnable are logged here.
            ErrorLogger.logError(getApplicationContext(), e);
            Log.e("TorromexSDK", "Error retrieving token" + e.toString());
            e.printStackTrace();
        }
    }
}
