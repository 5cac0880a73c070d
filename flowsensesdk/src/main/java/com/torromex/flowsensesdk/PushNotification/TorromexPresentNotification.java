/*
 * Builds and posts one system notification from a TorromexNotification. The task is started with
 * execute(). doInBackground downloads the big picture, the large icon and each carousel image off
 * the main thread into fields. onPostExecute then calls showNotification, which picks a style from
 * what loaded, wires the tap, dismiss, carousel-arrow and button PendingIntents, sets the accent
 * color and posts under the notification's ID. The carousel arrows send a copy to CarrousselClick,
 * which runs a new task with silent set, so the same ID is updated.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.torromex.flowsensesdk.Helpers.StringUtils;
import com.torromex.flowsensesdk.Network.ImageLoader;
import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;
import com.torromex.flowsensesdk.SdkLogger;

import java.util.ArrayList;
import java.util.Random;

/**
 * Handles presenting a notification to the user.
 */
public class TorromexPresentNotification extends AsyncTask<String, Void, Void> {

  private Context context;
  private TorromexNotification baseNotification;

  /* Flag used to decide if it's presenting a fresh notification or
   * updating the existing one.
   */
  private boolean silent = false;
  /**
   * Filled by doInBackground. It stays null when the URL is empty or the load returns nothing, and
   * the matching style or icon is then skipped.
   */
  private Bitmap bigPicture;
  private Bitmap bigIcon;

  /**
   * Holds one entry per carroussel URL in the same order, so getCurrentIndex can index it
   * directly; entries can be null when an image failed to load.
   */
  private ArrayList<Bitmap> carrousselBitmaps = new ArrayList<>();

  public TorromexPresentNotification(TorromexNotification notification, Context ctx) {
    // The HTTP cache is installed before the task runs so the loads in doInBackground can use it.
    ImageLoader.installHttpCache(ctx);
    baseNotification = notification;
    context = ctx;
  }

  public TorromexPresentNotification(TorromexNotification notification, boolean silent, Context ctx) {
    ImageLoader.installHttpCache(ctx);
    this.silent = silent;
    baseNotification = notification;
    context = ctx;
  }


  private void showNotification() {
    int notificationID = baseNotification.getNotificationID();
    Bundle notificationBundle = new Bundle();
    notificationBundle.putInt("pushID", notificationID);
    notificationBundle.putString("appURI", baseNotification.getAppURI());
    notificationBundle.putString("storeLink", baseNotification.getGooglePlayLink());
    notificationBundle.putString("pushUUID", baseNotification.getPushUUID());

    NotificationCompat.Builder mBuilder;
    // From Android O the channel decides sound and importance, so the builder needs a channel ID.
    // Below O the sound is set here, and silent re-posts after carousel taps skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mBuilder = new NotificationCompat.Builder(context, baseNotification.getChannelId());
    } else {
      mBuilder = new NotificationCompat.Builder(context);
      if (!silent) {
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      }
    }
    // Auto-cancel removes the notification when its content is tapped, and the delete intent
    // reports a user dismissal to NotificationDismissed.
    mBuilder.setSmallIcon(baseNotification.smallIconID(context))
      .setContentTitle(baseNotification.getTitle())
      .setContentText(baseNotification.getSmallMessage())
      .setPriority(Notification.PRIORITY_MAX)
      .setAutoCancel(true)
      .setDeleteIntent(dismissPendingIntent());

    // Regular style (Big text or Multiline)
    if (StringUtils.isNotEmpty(baseNotification.getBigMessage())) {
      // This base style is replaced below by the carousel's custom view, or by BigPictureStyle
      // when a big picture loaded.
      mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(baseNotification.getBigMessage()));
    } else {
      mBuilder.setStyle(new NotificationCompat.InboxStyle(mBuilder));
    }

    // Carroussel
    if (!carrousselBitmaps.isEmpty()) {
      // The carousel takes precedence: when at least one image slot exists, the big picture and
      // large icon are not used.
      SdkLogger.log(1, "Carroussel Message");

      // Intent for when the left arrow is clicked
      PendingIntent leftPendingIntent = carrousselPendingIntent(baseNotification, false);

      // Intent for when the right arrow is clicked
      PendingIntent rightPendingIntent = carrousselPendingIntent(baseNotification, true);

      // Custom layout for carroussel
      RemoteViews compactView = new RemoteViews(context.getPackageName(), R.layout.fs_carroussel);

      // Image at the current carroussel index
      compactView.setImageViewBitmap(R.id.carousel_landscape_image, carrousselBitmaps.get(baseNotification.getCurrentIndex()));

      //Pending Intents
      compactView.setOnClickPendingIntent(R.id.left, leftPendingIntent);
      compactView.setOnClickPendingIntent(R.id.right, rightPendingIntent);

      // Title and message at the bottom of image
      compactView.setTextViewText(R.id.notificationTitle, baseNotification.getTitle());
      compactView.setTextViewText(R.id.notificationText, baseNotification.getBigMessage());

      // Show the carroussel as the expanded view
      mBuilder.setWhen(baseNotification.getWhen())
        .setCustomBigContentView(compactView)
        .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
    } else {
      SdkLogger.log(1, "NOT Carroussel Message");

      // Big Picture Style or Empty. Override any previous styles if defined
      if (bigPicture != null) {
        SdkLogger.log(1, "Big Picture Message");
        mBuilder.setStyle(
          new NotificationCompat.BigPictureStyle()
            .bigPicture(bigPicture)
            .setBigContentTitle(baseNotification.getTitle())
            .setSummaryText(baseNotification.getBigMessage())
        );
      }

      // Large icon loaded from the URL, else from a drawable resource
      if (bigIcon != null) {
        SdkLogger.log(1, "Big Icon URL Message");
        try {
          mBuilder.setLargeIcon(bigIcon);
        } catch (Exception e) {
          Log.e("TorromexSDK", e.toString());
        }
      } else if (StringUtils.isNotEmpty(baseNotification.getBigIconResource())) {
        SdkLogger.log(1, "Big Icon Res Message");
        try {
          mBuilder.setLargeIcon(
            BitmapFactory.decodeResource(context.getResources(),
              context.getResources().getIdentifier(baseNotification.getBigIconResource(),
                "drawable", context.getPackageName()))
          );
        } catch (Exception e) {
          Log.e("TorromexSDK", e.toString());
        }
      }
    }

    // An action of "fs_no_action" leaves the notification with no content intent. An empty action
    // opens IntermediateActivity with "fs_no_activity_flag". Any other value is passed on as the
    // activity name, falling back to the flag if building the intent throws.
    if (!baseNotification.getAction().equals("fs_no_action")) {
      if (!baseNotification.getAction().equals("")) {
        try {
          mBuilder.setContentIntent(activityPendingIntent(baseNotification.getAction()));
        } catch (Exception e) {
          Log.i("TorromexSDK", e.toString());
          mBuilder.setContentIntent(activityPendingIntent("fs_no_activity_flag"));
        }
      } else {
        mBuilder.setContentIntent(activityPendingIntent("fs_no_activity_flag"));
      }
    }
    // Set notification color
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // -1 marks that no color has been found yet. The lookup order is the message's bgColor
      // string, then the app's ic_push_color_fs color resource, then Firebase's
      // default_notification_color meta-data, then black. Each lookup that fails leaves -1 and
      // moves on to the next.
      int color = -1;
      if (StringUtils.isNotEmpty(baseNotification.getBgColor())) {
        try {
          color = Color.parseColor(baseNotification.getBgColor());
        } catch (Exception e) {
        }
      } else {
        try {
          color = ContextCompat.getColor(context, context.getResources().getIdentifier("ic_push_color_fs", "color", context.getPackageName()));
        } catch (Exception e) {
        }
      }

      // Fallback to firebase color
      if (color == -1) {
        try {
          ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
          Bundle metaData = app.metaData;
          color = ContextCompat.getColor(context, metaData.getInt("com.google.firebase.messaging.default_notification_color"));
          SdkLogger.log(1, "Using firebase color.");
        } catch (Exception e) {
        }
      }

      if (color == -1) {
        Log.e("TorromexSDK", "Please specify the default color according to docs: ic_push_color_fs!");
        Log.i("TorromexSDK", "Using torromex default color");
        color = Color.BLACK;
      }
      mBuilder.setColor(color);
    }

    // Add action buttons
    if (baseNotification.getActionButtons() != null && baseNotification.getActionButtons().size() > 0) {
      for (Bundle actionButton : baseNotification.getActionButtons()) {
        Intent resultIntent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
        resultIntent.setClass(context, IntermediateActivity.class);
        resultIntent.putExtra("notification", baseNotification);
        resultIntent.putExtra("actionButton", actionButton);
        // An icon name not found among the app's drawables gives ID 0.
        int drawableID = context.getResources().getIdentifier(actionButton.getString("icon", ""),
          "drawable", context.getPackageName());

        // Request codes are drawn from 0 to 9999, so buttons of one notification usually get
        // distinct PendingIntents rather than overwriting each other through FLAG_UPDATE_CURRENT.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, new Random().nextInt(10000), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(drawableID, actionButton.getString("text"), resultPendingIntent);
      }
    }

    // Post a notify with this notification builder.
    NotificationManagerCompat.from(context).notify(notificationID, mBuilder.build());
  }

  /**
   * Builds the broadcast for one carousel arrow; right is true for the right arrow and becomes the
   * increment extra. The buttons travel as nActionButtons plus actionButton0, actionButton1 and so
   * on. The notification travels as a copy whose own button field is null.
   */
  private PendingIntent carrousselPendingIntent(TorromexNotification notification, boolean right) {
    Intent carrousselIntent = new Intent();

    ArrayList<Bundle> actionButtons = notification.getActionButtons();
    carrousselIntent.putExtra("notification", notification.copyWithoutBundles());
    carrousselIntent.putExtra("increment", right);

    // Restore action buttons or else they are lost in the copy without bundles
    if (actionButtons != null) {
      int i = 0;
      carrousselIntent.putExtra("nActionButtons", actionButtons.size());
      for (Bundle actionButton : actionButtons) {
        carrousselIntent.putExtra("actionButton" + i, actionButton);
        i++;
      }
    }

    carrousselIntent.setClass(context, CarrousselClick.class);
    // A timestamp action makes this Intent differ from earlier ones under Intent.filterEquals, so
    // together with the random request code an older arrow PendingIntent is not reused.
    // FLAG_ONE_SHOT lets each one be sent once.
    carrousselIntent.setAction(Long.toString(System.currentTimeMillis()));

    return PendingIntent.getBroadcast(context, new Random().nextInt(10000), carrousselIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
  }


  /**
   * Broadcasts the push UUID to NotificationDismissed when the user clears the notification, using
   * the same timestamp-action and random-code scheme as the other intents.
   */
  private PendingIntent dismissPendingIntent() {
    Intent dismissIntent = new Intent(context, NotificationDismissed.class);
    dismissIntent.putExtra("push_uuid", baseNotification.getPushUUID());
    dismissIntent.setAction(Long.toString(System.currentTimeMillis()));
    return PendingIntent.getBroadcast(context, new Random().nextInt(10000), dismissIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Opens IntermediateActivity with the activity name and the whole notification; the name is
   * either a real activity or the "fs_no_activity_flag" marker chosen in showNotification.
   */
  private PendingIntent activityPendingIntent(String activityName) {
    Intent resultIntent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
    resultIntent.setClass(context, IntermediateActivity.class);
    resultIntent.putExtra("activity", activityName);
    resultIntent.putExtra("notification", baseNotification);
    // Unique action per intent
    resultIntent.setAction(Long.toString(System.currentTimeMillis()));
    return PendingIntent.getActivity(context, new Random().nextInt(10000), resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static String getApplicationName(Context context) {
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    int stringId = applicationInfo.labelRes;
    // Uses the localized label resource when the app declares one (labelRes is not 0), else the
    // plain label text.
    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
  }

  @Override
  protected Void doInBackground(String... strings) {
    if (StringUtils.isNotEmpty(baseNotification.getBigPictureURL())) {
      bigPicture = ImageLoader.loadBitmap(baseNotification.getBigPictureURL(), false);
    }

    if (StringUtils.isNotEmpty(baseNotification.getBigIconURL())) {
      bigIcon = ImageLoader.loadBitmap(baseNotification.getBigIconURL(), false);
    }

    // Each image is read from the disk cache first, and a miss triggers prefetchBitmap and a
    // second cache read. The result is added even when still null, so positions stay aligned with
    // the URL list.
    if (baseNotification.getCarroussel() != null && !baseNotification.getCarroussel().isEmpty()) {
      for (String url : baseNotification.getCarroussel()) {
        // Load bitmap from disk cache
        Bitmap b = ImageLoader.loadBitmap(url, true);

        // If not in cache, fetch it
        if (b == null) {
          ImageLoader.prefetchBitmap(url);
        }
        // This time requested from disk cache
        b = ImageLoader.loadBitmap(url, true);
        carrousselBitmaps.add(b);
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void param) {
    // Runs on the main thread after all loads in doInBackground have finished.
    showNotification();
  }
}
