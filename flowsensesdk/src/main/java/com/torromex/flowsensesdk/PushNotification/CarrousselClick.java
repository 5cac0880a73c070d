/*
 * Handles a tap on a carousel arrow. It takes the notification copy out of the broadcast and moves
 * its image index forward or back. It then rebuilds the action buttons JSON from the separate
 * bundles that carrousselPendingIntent attached, and re-posts the notification silently through
 * TorromexPresentNotification under the same notification ID.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarrousselClick extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      // Recover the notification from the intent
      TorromexNotification notification = (TorromexNotification) intent.getSerializableExtra("notification");

      // Update carrousel index
      boolean increment = intent.getBooleanExtra("increment", true);
      // The increment extra is true for the right arrow, and a missing extra counts as right.
      if (increment) {
        notification.incrementIndex();
      } else {
        notification.decrementIndex();
      }

      // Restore the action buttons, which travel beside the copy without bundles
      JSONArray actionButtons = new JSONArray();
      // Each bundle's keys are mapped back to the JSON names that getActionButtons reads, such as
      // partnerTag to partner_tag and keepPush to dont_dismiss, so every button field survives the
      // round trip.
      for (int i = 0; i < intent.getIntExtra("nActionButtons", 0); i++) {
        Bundle b = intent.getBundleExtra("actionButton" + i);
        actionButtons.put(new JSONObject().put("id", b.getString("id")).put("text", b.getString("text"))
          .put("deeplink", b.getString("deeplink")).put("partner_tag", b.getString("partnerTag"))
          .put("extra", b.getString("extra")).put("icon", b.getString("icon"))
          .put("dont_dismiss", b.getBoolean("keepPush")).put("is_dismiss_button", b.getBoolean("isDismissButton"))
          .put("open_app", b.getBoolean("openApp")));
      }
      notification.setActionButtons(actionButtons.toString());

      // Show carroussel to user by updating notification
      new TorromexPresentNotification(notification, true, context).execute();
    } catch (Exception e) {
      Log.e("TorromexSDK", e.toString());
    }
  }
}
