/*
 * Holds the SDK's push settings. A lazily created single instance carries the PushCallbacks
 * registered by the app. A static method creates the SDK's notification channels, and
 * setReceiverClassname hands a class name to SharedPrefs under the key FSCallbackReceiver.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torromex.flowsensesdk.prefs.SharedPrefs;

public class TorromexPushService {

  private static TorromexPushService instance;
  private PushCallbacks callbacks;

  /**
   * Synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized TorromexPushService getInstance() {
    if (instance == null) {
      instance = new TorromexPushService();
    }
    return instance;
  }

  /**
   * Only on Android O and later, creates the default channel with high importance and the carousel
   * channel with default importance. Each has public lock-screen visibility and vibration. A
   * channel that already exists is left as it is, so calling this again changes nothing and
   * settings made after creation stay.
   */
  public static void createDefaultNotificationChannels(Context context) {
    // create default notif. channels
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (mNotificationManager != null) {
        if (mNotificationManager.getNotificationChannel(TorromexNotification.CHANNEL_ID) == null) {
          NotificationChannel notifChannel = new NotificationChannel(TorromexNotification.CHANNEL_ID, TorromexNotification.default_channel_name, NotificationManager.IMPORTANCE_HIGH);
          notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
          notifChannel.enableVibration(true);
          mNotificationManager.createNotificationChannel(notifChannel);
        }
        if (mNotificationManager.getNotificationChannel(TorromexNotification.CAROUSEL_CHANNEL_ID) == null) {
          NotificationChannel notifChannel = new NotificationChannel(TorromexNotification.CAROUSEL_CHANNEL_ID, TorromexNotification.carousel_channel_name, NotificationManager.IMPORTANCE_DEFAULT);
          notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
          notifChannel.enableVibration(true);
          mNotificationManager.createNotificationChannel(notifChannel);
        }
      }
    }
  }

  /**
   * Registers an instance of the PushCallbacks interface.
   *
   * @param callback The instance containing the callback methods
   */
  public void setPushCallback(PushCallbacks callback) {
    // Replaces any earlier callback; passing null clears it.
    callbacks = callback;
  }

  public PushCallbacks getPushCallbacks() {
    return callbacks;
  }

  public void setReceiverClassname(String classname, Context ctx) {
    SharedPrefs.moveStringPref("FSCallbackReceiver", classname, ctx);
  }
}
