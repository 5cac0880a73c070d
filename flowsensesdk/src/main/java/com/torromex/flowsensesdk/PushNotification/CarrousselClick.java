package com.torromex.flowsensesdk.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Handles taps on the carousel arrows: moves the shown image by one step and re-posts silently
 * under the same notification ID, so the existing notification updates in place.
 */
public class CarrousselClick extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      // Recover the notification from the intent
      TorromexNotification notification = (TorromexNotification) intent.getSerializableExtra("notification");

      // Update carrousel index
      boolean increment = intent.getBooleanExtra("increment", true);
      if (increment) {
        notification.incrementIndex();
      } else {
        notification.decrementIndex();
      }

      // Show carroussel to user by updating notification
      new TorromexPresentNotification(notification, true, context).execute();
    } catch (Exception e) {
      Log.e("TorromexSDK", e.toString());
    }
  }
}
