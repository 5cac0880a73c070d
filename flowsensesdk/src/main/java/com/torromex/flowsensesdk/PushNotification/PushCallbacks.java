package com.torromex.flowsensesdk.PushNotification;

/**
 * Host-app hooks. clickedNotification runs before the click event is saved.
 */
public interface PushCallbacks {

    public void receivedNotification(TorromexNotification notification);

    public void clickedNotification(TorromexNotification notification);

}
