package com.torromex.flowsensesdk.PushNotification;

import android.os.Bundle;

/*This interface will be executed by the Torromex SDK when the appropriate event is triggered*/
/**
 * Host-app hooks. clickedNotification runs before the click event is saved.
 */
public interface PushCallbacks {

    public void receivedNotification(TorromexNotification notification);

    public void clickedNotification(TorromexNotification notification);

    /*this function is executed when the user clicks the push notification*/
    public void clickedNotification(Bundle extras);
    /*this function is executed when the SDK receive a push notification*/
    public void receivedNotification(Bundle extras);
}
