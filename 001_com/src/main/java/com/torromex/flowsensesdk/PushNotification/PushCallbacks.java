package com.torromex.flowsensesdk.PushNotification;

import android.os.Bundle;

/*This interface will be executed by the Torromex SDK when the appropriate event is triggered*/
public interface PushCallbacks {
    /*this function is executed when the user clicks the push notification*/
    public void clickedNotification(Bundle extras);
    /*this function is executed when the SDK receive a push notification*/
    public void receivedNotification(Bundle extras);
}
