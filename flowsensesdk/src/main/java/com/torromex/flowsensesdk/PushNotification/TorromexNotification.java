/*
 * Serializable model of one push message, passed whole through intent extras between the
 * presenter, the carousel receiver and the tap handler. Text, icon names, links and image URLs are
 * plain fields. Action buttons and intent extras are kept as JSON strings and are parsed into
 * Bundles or Gson objects only when read. The carousel keeps a list of image URLs and a current
 * index that the arrow handlers step around in a cycle. The channel and action getters supply
 * defaults when their field is null, and smallIconID resolves an icon name to a drawable ID with
 * fallbacks.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.SdkLogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorromexNotification implements Serializable {
  private String title;
  private String smallMessage;
  private String smallIconResource;
  private String bigMessage;
  private String bigIconResource;
  private String bigPictureURL;
  private String bigIconURL;

  private String action;
  private String appURI;
  private String googlePlayLink;
  private String intentExtras;
  private String pushUUID;

  /**
   * JSON array string of button objects. Each object has the keys id and text, read as required,
   * plus the optional keys deeplink, partner_tag, extra, icon, dont_dismiss, is_dismiss_button and
   * open_app.
   */
  private String actionButtons;
  private String bgColor;

  /**
   * Position in carroussel of the image shown. The increment and decrement methods keep it between
   * 0 and size minus 1, but setCurrentIndex does not check it.
   */
  private int currentIndex = 0;
  /**
   * Image URLs of the carousel; a null or empty list means the message is shown without a
   * carousel.
   */
  private ArrayList<String> carroussel;
  /**
   * Used as the notify ID, so posting again with the same value replaces the shown notification
   * instead of adding another.
   */
  private int notificationID;
  private String channelId;
  private String channelName;
  /**
   * Passed to the builder's setWhen on the carousel path and copied into each re-post, so the
   * shown time stays the same across arrow taps.
   */
  private long when;

  public TorromexNotification() {
  }

  public static final String default_channel_name = "Default Channel";
  public static final String CHANNEL_ID = "com.torromex.flowsensesdk.notif_channel";

  public static final String carousel_channel_name = "Carousel Notifications";
  public static final String CAROUSEL_CHANNEL_ID = "com.torromex.flowsensesdk.carousel_channel";

  private static final String default_small_icon = "ic_push_fs";

  public static String getDefault_small_icon() {
    return default_small_icon;
  }

  /**
   * Resolves the small icon in three steps. It first looks up the named drawable in the app
   * package, or ic_push_fs when the name is null or empty. It then tries the Firebase
   * default_notification_icon meta-data, and finally the SDK's own drawable. getIdentifier and
   * Bundle.getInt both give 0 when nothing is found, which is why 0 is the test between steps.
   */
  public int smallIconID(Context context) {
    int id;
    Resources res = context.getResources();
    String pkgName = context.getPackageName();
    if (smallIconResource != null && !smallIconResource.equals("")) {
      id = res.getIdentifier(smallIconResource, "drawable", pkgName);
    } else {
      id = res.getIdentifier(getDefault_small_icon(), "drawable", pkgName);
    }
    if (id == 0) {
      // Fallback to firebase icon
      try {
        ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = app.metaData;
        if (metaData != null) {
          id = metaData.getInt("com.google.firebase.messaging.default_notification_icon");
          SdkLogger.log(1, "Using firebase icon.");
        }
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    }
    if (id == 0) {
      Log.e("TorromexSDK", "Please specify the default small icon according to docs: " + getDefault_small_icon() + "!");
      Log.i("TorromexSDK", "Using torromex default icon as small icon");
      id = R.drawable.ic_default_notification_fs;
    }
    return id;
  }


  public void incrementIndex() {
    // Wraps around: with 3 images, index 2 becomes (2 + 1) % 3 = 0.
    currentIndex = (currentIndex + 1) % carroussel.size();
  }

  public void decrementIndex() {
    // Adding the size before the modulo keeps the result non-negative. With 3 images, index 0
    // becomes (0 - 1 + 3) % 3 = 2, where Java's % alone would give -1.
    currentIndex = (currentIndex - 1 + carroussel.size()) % carroussel.size();
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public long getWhen() {
    return when;
  }

  public void setWhen(long when) {
    this.when = when;
  }

  public String getChannelName() {
    if (channelName == null) return default_channel_name;
    return channelName;
  }

  public void setChannelName(String channelName) {
    this.channelName = channelName;
  }

  public String getChannelId() {
    // A null ID falls back to the default channel created in TorromexPushService.
    if (channelId == null) return CHANNEL_ID;
    return channelId;
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  /**
   * Builds the copy sent with each carousel arrow intent. It has no action buttons, and
   * intentExtras, channelId and channelName are not copied, so its getChannelId returns
   * CHANNEL_ID. CarrousselClick puts the buttons back from separate bundles. The carroussel list
   * object is assigned to the copy as is, not duplicated.
   */
  public TorromexNotification copyWithoutBundles() {
    TorromexNotification fsn = new TorromexNotification();
    fsn.setTitle(this.title);
    fsn.setSmallMessage(this.smallMessage);
    fsn.setSmallIconResource(this.smallIconResource);
    fsn.setBigMessage(this.bigMessage);
    fsn.setBigIconURL(this.bigIconURL);
    fsn.setBigIconResource(this.bigIconResource);
    fsn.setAction(this.action);
    fsn.setBigPictureURL(this.bigPictureURL);
    fsn.setPushUUID(this.pushUUID);
    fsn.setAppURI(this.appURI);
    fsn.setGooglePlayLink(this.googlePlayLink);
    fsn.setActionButtons(null);
    fsn.setBgColor(this.bgColor);
    fsn.setCarroussel(carroussel);
    fsn.setWhen(this.when);
    fsn.setNotificationID(this.notificationID);
    fsn.setCurrentIndex(currentIndex);
    return fsn;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSmallMessage() {
    return smallMessage;
  }

  public void setSmallMessage(String smallMessage) {
    this.smallMessage = smallMessage;
  }

  public String getSmallIconResource() {
    return smallIconResource;
  }

  public void setSmallIconResource(String smallIconResource) {
    this.smallIconResource = smallIconResource;
  }

  public String getBigMessage() {
    return bigMessage;
  }

  public void setBigMessage(String bigMessage) {
    this.bigMessage = bigMessage;
  }

  public String getBigIconResource() {
    return bigIconResource;
  }

  public void setBigIconResource(String bigIconResource) {
    this.bigIconResource = bigIconResource;
  }

  public String getBigPictureURL() {
    return bigPictureURL;
  }

  public void setBigPictureURL(String bigPictureURL) {
    this.bigPictureURL = bigPictureURL;
  }

  public String getBigIconURL() {
    return bigIconURL;
  }

  public void setBigIconURL(String bigIconURL) {
    this.bigIconURL = bigIconURL;
  }


  public String getAction() {
    // Null becomes the empty string, which TorromexPresentNotification treats as a tap with no
    // named activity.
    if (action == null) {
      return "";
    }
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getPushUUID() {
    return pushUUID;
  }

  public void setPushUUID(String pushUUID) {
    this.pushUUID = pushUUID;
  }

  public JsonObject getIntentExtras() {
    Gson gson = new Gson();
    Type stringStringMap = new TypeToken<JsonObject>() {
    }.getType();
    // Parses the stored JSON string with Gson into a new JsonObject on each call; edits to the
    // returned object do not change the stored string.
    return gson.fromJson(intentExtras, stringStringMap);
  }

  public String getIntentExtrasAsString() {
    return intentExtras;
  }

  public Bundle getIntentExtrasAsBundle() {
    Bundle b = new Bundle();
    Gson gson = new Gson();
    Type stringStringMap = new TypeToken<JsonObject>() {
    }.getType();
    JsonObject jsonExtras = gson.fromJson(intentExtras, stringStringMap);
    Set<Map.Entry<String, JsonElement>> entries = jsonExtras.entrySet();
    for (Map.Entry<String, JsonElement> nextEntry : entries) {
      // Each value is stored as its JSON text, so string values keep their quotes and nested
      // objects stay JSON strings. For example, {"a":"b","n":5} gives a = "\"b\"" and n = "5".
      b.putString(nextEntry.getKey(), nextEntry.getValue().toString());
    }

    return b;
  }

  public void setIntentExtras(String intentExtras) {
    this.intentExtras = intentExtras;
  }

  public String getAppURI() {
    return appURI;
  }

  public void setAppURI(String uri) {
    this.appURI = uri;
  }

  public String getGooglePlayLink() {
    return googlePlayLink;
  }

  public void setGooglePlayLink(String googlePlayLink) {
    this.googlePlayLink = googlePlayLink;
  }

  /**
   * Parses the stored JSON into one Bundle per button on each call. It renames partner_tag to
   * partnerTag and dont_dismiss to keepPush, and fills absent optional keys with "" or false. A
   * button without id or text, or a null or malformed string, throws inside the loop. The error is
   * logged and the buttons built before it are returned, so the list can be empty but is never
   * null.
   */
  public ArrayList<Bundle> getActionButtons() {
    ArrayList<Bundle> actionButtonsBundle = new ArrayList<>();
    try {
      JSONArray actionButtonsArray = new JSONArray(actionButtons);
      for (int i = 0; i < actionButtonsArray.length(); i++) {
        JSONObject buttonJSON = actionButtonsArray.getJSONObject(i);
        Bundle actionButtonBundle = new Bundle();
        String iconString = buttonJSON.optString("icon", "");
        String extraString = buttonJSON.optString("extra", "");
        String partnerTagString = buttonJSON.optString("partner_tag", "");
        String deeplink = buttonJSON.optString("deeplink", "");
        boolean keepPush = buttonJSON.optBoolean("dont_dismiss", false);
        boolean isDismissButton = buttonJSON.optBoolean("is_dismiss_button", false);
        boolean openApp = buttonJSON.optBoolean("open_app", false);
        actionButtonBundle.putString("id", buttonJSON.getString("id"));
        actionButtonBundle.putString("text", buttonJSON.getString("text"));
        actionButtonBundle.putString("deeplink", deeplink);
        actionButtonBundle.putString("partnerTag", partnerTagString);
        actionButtonBundle.putString("extra", extraString);
        actionButtonBundle.putString("icon", iconString);
        actionButtonBundle.putBoolean("keepPush", keepPush);
        actionButtonBundle.putBoolean("isDismissButton", isDismissButton);
        actionButtonBundle.putBoolean("openApp", openApp);
        actionButtonsBundle.add(actionButtonBundle);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("TorromexSDK", e.toString());
    }
    return actionButtonsBundle;
  }

  /**
   * Applies the same mapping as getActionButtons to a single button object, but any failure, such
   * as a missing id or text, returns null instead of a Bundle.
   */
  public Bundle getActionButtonAsBundle(String jsonAction) {
    JSONObject buttonJSON;
    try {
      buttonJSON = new JSONObject(jsonAction);
      Bundle actionButtonBundle = new Bundle();
      String iconString = buttonJSON.optString("icon", "");
      String extraString = buttonJSON.optString("extra", "");
      String partnerTagString = buttonJSON.optString("partner_tag", "");
      String deeplink = buttonJSON.optString("deeplink", "");
      boolean keepPush = buttonJSON.optBoolean("dont_dismiss", false);
      boolean isDismissButton = buttonJSON.optBoolean("is_dismiss_button", false);
      boolean openApp = buttonJSON.optBoolean("open_app", false);
      actionButtonBundle.putString("id", buttonJSON.getString("id"));
      actionButtonBundle.putString("text", buttonJSON.getString("text"));
      actionButtonBundle.putString("deeplink", deeplink);
      actionButtonBundle.putString("partnerTag", partnerTagString);
      actionButtonBundle.putString("extra", extraString);
      actionButtonBundle.putString("icon", iconString);
      actionButtonBundle.putBoolean("keepPush", keepPush);
      actionButtonBundle.putBoolean("isDismissButton", isDismissButton);
      actionButtonBundle.putBoolean("openApp", openApp);
      return actionButtonBundle;
    } catch (Exception e) {
      return null;
    }
  }

  public void setActionButtons(String actionButtons) {
    this.actionButtons = actionButtons;
  }

  public String getBgColor() {
    return bgColor;
  }

  public void setBgColor(String bgColor) {
    this.bgColor = bgColor;
  }

  public ArrayList<String> getCarroussel() {
    return carroussel;
  }

  public void setCarroussel(ArrayList<String> carroussel) {
    this.carroussel = carroussel;
  }

  public int getNotificationID() {
    return notificationID;
  }

  public void setNotificationID(int notificationID) {
    this.notificationID = notificationID;
  }
}
