package com.torromex.flowsensesdk.PushNotification.FCM;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.RemoveGeofences;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.PushNotification.TorromexPushService;
import com.torromex.flowsensesdk.PushNotification.PushCallbacks;
import com.torromex.flowsensesdk.PushNotification.ShowNotification_fs;
import com.torromex.flowsensesdk.StartTorromexService;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.storage.SecurePrefs;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one incoming FCM data message. It hands the message to the app's broadcast receiver and
 * to the registered callback. For pushes flagged as Torromex, it then sends an arrival event and
 * runs the action given by "type".
 */
public class TorromexHandlePush {
    /**
     * Set by sendPushArrivedEvent before runAction, so showMessage attaches the id of the current
     * push. It stays "" when showMessage is called directly.
     */
    private String pushUuid = "";

    public TorromexHandlePush(Context context, Map<String, String> pushDataMap) {
        // Payload values are all strings. They are copied into a Bundle so they can travel as
        // Intent extras and reach the callback.
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : pushDataMap.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }

        // Class name of the app's receiver, "" when none is stored. A failed broadcast is caught,
        // so the callback and routing still run.
        String pushReceiver = SecurePrefs.loadString("FSCallbackReceiver", "",
                context.getApplicationContext());

        try {
            Intent intent = new Intent();
            intent.putExtras(data);
            intent.setComponent(new ComponentName(context.getApplicationContext(), pushReceiver));
            context.getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not call push callback receiver");
            e.printStackTrace();
        }

        PushCallbacks callback = TorromexPushService.getInstance().getPushCallbacks();
        if (callback != null) callback.receivedNotification(data);

        routePush(context, data);
    }

    private boolean parseIsTorromex(Bundle data) {
        boolean isTorromex = false;

        try {
            // Only a case-insensitive "true" gives true. A missing key gives false, because
            // Boolean.valueOf(null) is false.
            isTorromex = Boolean.valueOf((String) data.get("is_torromex"));
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return isTorromex;
    }

    /**
     * Returns null when "data" is not valid JSON, and the caller then drops the push.
     */
    private JSONObject parseDataJson(Bundle data) {
        JSONObject dataJson;
        String item = (String) data.get("data");

        try {
            dataJson = new JSONObject(item);
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }

        return dataJson;
    }

    private void sendPushArrivedEvent(int action, JSONObject dataJson, Context context) {
        HashMap<String, String> eventData = new HashMap<>();
        // Sent as a decimal string, for example 7 becomes "7", or "-1" when the type is missing.
        eventData.put("type", action + "");

        // Kept in the field so showMessage can pass it to the notification.
        pushUuid = dataJson.optString("push_uuid", "");
        if (pushUuid == null) Log.e("TorromexSDK", "Push UUID unspecified");
        eventData.put("push_uuid", pushUuid + "");

        // Device-local time with no zone, hours 0 to 23.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        eventData.put("timestamp", date + "");

        new InAppEvent().SaveAndSendEventPush(context, "push_arrived", eventData);
    }

    /**
     * Codes not listed here do nothing, including -1 for a missing type. The raw bundle is passed
     * on, not the parsed JSON.
     */
    private void runAction(int action, Bundle data, Context context) {
        switch (action) {
            // Show notification
            case 0:
                showMessage(data, context);
                break;

            // Update and remove geofences
            case 1:
                new UpdateGeofences(context).execute();
                new RemoveGeofences(context).execute();
                break;

            // Update geofences
            case 2:
                new UpdateGeofences(context).execute();
                break;

            // Remove geofences
            case 3:
                new RemoveGeofences(context).execute();
                break;

            // Drop stored geofences and fetch them all again
            case 4:
                // Both resets happen before UpdateGeofences starts, so it runs against the emptied
                // store and the zeroed marker.
                DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context)).dropDB();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putLong("FSLastModifiedInsert", 0);
                editor.apply();

                new UpdateGeofences(context).execute();
                break;

            case 5:
                // Actions 5 and 6 set the flag checked in showMessage. After 6, later
                // notifications are not shown.
                DeviceModel.getInstance(context).setAllowedToShowPush(true);
                break;

            case 6:
                DeviceModel.getInstance(context).setAllowedToShowPush(false);
                break;

            // Request an instant location
            case 7:
                // From Android 8.0, background apps are limited in starting services. The request
                // is only made on older versions, and on 8.0 and later this action does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent intent = new Intent(context, GetInstantLocation.class);
                    intent.putExtra("isFromPush", true);
                    context.startService(intent);
                }
                break;

            case 8:
                // Actions 8 and 9 switch error reporting on and off.
                DeviceModel.getInstance(context).setShouldSendErrors(true);
                break;

            case 9:
                DeviceModel.getInstance(context).setShouldSendErrors(false);
                break;

            case 666:
                // Actions 666 and 667 stop and restart the location scheduler. Action 668 stops
                // the whole Torromex service.
                LocationScheduler scheduler = LocationScheduler.getInstance(context);
                scheduler.stop();
                break;

            case 667:
                LocationScheduler scheduler2 = LocationScheduler.getInstance(context);
                scheduler2.start();
                break;

            case 668:
                StartTorromexService.stopTorromexService(context);
                break;

            default:
                break;
        }
    }

    private void routePush(Context context, Bundle data) {
        boolean isTorromex = parseIsTorromex(data);
        SdkLog.log(1,"Torromex received push from Torromex: " + isTorromex);

        if (!isTorromex) {
            // Forward pushes not sent by Torromex to the Cordova plugin, if present
            try {
                // Reflection avoids a compile-time dependency on the Cordova plugin. When the
                // class is absent, the exception is only logged. invoke with a null target
                // requires sendExtras to be static.
                Class<?> c = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
                Method m = c.getMethod("sendExtras", Bundle.class);
                SdkLog.log(1, "Sending Notification to Cordova");
                m.invoke(null, data);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
            return;
        }

        JSONObject dataJson = parseDataJson(data);
        // Malformed data means no event and no action. The receiver and callback have already had
        // the push.
        if (dataJson == null) return;

        int action = dataJson.optInt("type", -1);
        // A missing type is still reported in the arrival event, and runAction then ignores it.
        if (action == -1) Log.e("TorromexSDK", "Push Type unspecified");

        // Must come before runAction, because it sets pushUuid, which showMessage reads.
        sendPushArrivedEvent(action, dataJson, context);
        runAction(action, data, context);
    }

    /**
     * Display fields come from top-level bundle keys, while links, buttons and intent extras come
     * from the nested "data" JSON. Missing strings default to "", and the channel name and id
     * default to null.
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
    public void showMessage(Bundle data, Context context) {
        Bundle intentExtras = new Bundle();
        ArrayList<Bundle> pushButtons = new ArrayList<>();
        String title = data.getString("title", "");
        String smallMessage = data.getString("small_message", "");
        String smallIcon = data.getString("small_icon", "");
        String bigMessage = data.getString("big_message", "");
        String bigIcon = data.getString("big_icon", "");
        String bigPicture = data.getString("action", "");
        String imageUrl = data.getString("push_image_url", "");
        String iconUrl = data.getString("push_image_icon_url", "");
        String channelName = data.getString("channel_name", null);
        String channelId = data.getString("channel_id", null);
        String bgColor = data.getString("bg_color", "");

        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject((String) data.get("data"));
        } catch (Exception e) {
            Log.e("TorromexSDK", e.getMessage());
        }

        String deepLink = "";
        String storeLink = "";
        if (dataJson != null) {

            deepLink = dataJson.optString("app_uri", "");
            storeLink = dataJson.optString("store_link", "");
            try {
                // A button lacking "id" or "text" throws. The loop stops there, keeping earlier
                // buttons and dropping later ones. A missing array leaves the list empty.
                JSONArray pushButtonsJson = dataJson.getJSONArray("actionButtons");
                for (int i = 0; i < pushButtonsJson.length(); i++) {
                    JSONObject pushButton = pushButtonsJson.getJSONObject(i);

                    Bundle pushButtonBundle = new Bundle();

                    String iconButton = pushButton.optString("icon", "");
                    String extraButton = pushButton.optString("extra", "");
                    String partnerTagButton = pushButton.optString("partner_tag", "");
                    String deeplinkButton = pushButton.optString("deeplink", "");
                    // The other button fields are optional and fall back to the defaults shown.
                    Boolean keepPushButton = pushButton.optBoolean("dont_dismiss", false);
                    Boolean isDismissButton = pushButton.optBoolean("is_dismiss_button", false);
                    Boolean openAppButton = pushButton.optBoolean("open_app", false);

                    pushButtonBundle.putString("id", pushButton.getString("id"));
                    pushButtonBundle.putString("text", pushButton.getString("text"));
                    pushButtonBundle.putString("deeplink", deeplinkButton);
                    pushButtonBundle.putString("partnerTag", partnerTagButton);
                    pushButtonBundle.putString("extra", extraButton);
                    pushButtonBundle.putString("icon", iconButton);
                    pushButtonBundle.putBoolean("keepPush", keepPushButton);
                    pushButtonBundle.putBoolean("isDismissButton", isDismissButton);
                    pushButtonBundle.putBoolean("openApp", openAppButton);
                    pushButtons.add(pushButtonBundle);
                }
            } catch (Exception e) {
                SdkLog.log(1, e.toString());
            }


            try {
                JSONObject jsonIntentData = dataJson.getJSONObject("intent_extras");

                Iterator<String> keys = jsonIntentData.keys();

                while (keys.hasNext()) {
                    String key = keys.next();

                    // Each value is stored as a string. A failure stops the copy but keeps the
                    // keys already copied.
                    intentExtras.putString(key, jsonIntentData.getString(key));
                }
            } catch (Exception e) {
                SdkLog.log(1, e.toString());
            }
        }

        // The arrival event has already been sent even when action 6 has disabled display.
        if (DeviceModel.getInstance(context).isAllowedToShowPush())
            new ShowNotification_fs(context, title,
                    smallMessage, smallIcon,
                    bigMessage, bigIcon,
                    bigPicture, imageUrl,
                    iconUrl, pushUuid,
                    intentExtras, deepLink,
                    storeLink, null,
                    pushButtons, bgColor,
                    channelName, channelId).execute();
    }
}
