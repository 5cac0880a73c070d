package com.torromex.flowsensesdk.PushNotification.FCM;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import com.torromex.flowsensesdk.TorromexSDK;
import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.LocationService.LocationServiceHelper;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.RemoveGeofences;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.PushNotification.TorromexNotification;
import com.torromex.flowsensesdk.PushNotification.TorromexPresentNotification;
import com.torromex.flowsensesdk.PushNotification.TorromexPushService;
import com.torromex.flowsensesdk.PushNotification.PushCallbacks;
import com.torromex.flowsensesdk.Storage.TorromexStorage;
import com.torromex.flowsensesdk.TorromexLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorromexHandlePush {

    private String pushUuid = "";

    public TorromexHandlePush(Context context, Map<String, String> pushData) {
        Bundle pushBundle = new Bundle();
        for (Map.Entry<String, String> entry : pushData.entrySet()) {
            pushBundle.putString(entry.getKey(), entry.getValue());
        }

        // The stored value is used as a class name for an explicit broadcast. The app's receiver
        // gets every push, Torromex or not.
        String fsCallbackReceiver = TorromexStorage.getString("FSCallbackReceiver", "", context.getApplicationContext());

        // Any failure building or sending the broadcast is only logged, so processPush still runs.
        try {
            Intent pushIntent = new Intent();
            pushIntent.putExtras(pushBundle);

            pushIntent.setComponent(new ComponentName(context.getApplicationContext(), fsCallbackReceiver));
            context.getApplicationContext().sendBroadcast(pushIntent);

        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not call push callback receiver");
            e.printStackTrace();
        }
        processPush(context, pushBundle);
    }

    private boolean isTorromexPush(final Bundle bundle) {
        boolean isTorromexPush;
        try {
            String fs = (String) bundle.get("is_torromex");
            // A missing key or any value other than "true" (case-insensitive) gives false.
            isTorromexPush = Boolean.valueOf(fs);
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            isTorromexPush = false;
        }

        return isTorromexPush;
    }

    /**
     * Returns null when "data" is not valid JSON; callers treat that as "ignore this push".
     */
    private JSONObject parsePushData(final Bundle bundle) {
        String push_data = (String) bundle.get("data");
        JSONObject data_json;
        try {
            data_json = new JSONObject(push_data);
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            data_json = null;
        }

        return data_json;
    }

    /**
     * Records arrival using the current pushUuid. Callers must set it first. The timestamp looks
     * like "2024-01-31 13:05:00 +0000".
     */
    private void trackPushArrived(int pushType, JSONObject data_json, Context context) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat fs_datetime_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(pushType));
        params.put("push_uuid", pushUuid);
        params.put("timestamp", fs_datetime_format.format(new Date()));
        new InAppEvent().SaveAndSendEventPush(context, "push_arrived", params);
    }

    /**
     * Types 0–9 and 666–668 are recognised. Any other value, including the -1 fallback, does
     * nothing.
     */
    private void handlePushType(int push_type, Bundle bundle, Context context) {
        switch (push_type) {
            case 0:
                showMessage(bundle, context);
                break;
            // Both tasks are started back to back. Their completion order is not fixed by this
            // code.
            case 1:
                (new UpdateGeofences(context)).execute();
                (new RemoveGeofences(context)).execute();
                break;
            case 2:
                (new UpdateGeofences(context)).execute();
                break;
            case 3:
                (new RemoveGeofences(context)).execute();
                break;
            case 4:
                // Drops the cached geofences and zeroes FSLastModifiedInsert before requesting an
                // update.
                DBManager_Geofence dbManagerCache = DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context));
                dbManagerCache.dropDB();
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefs.putLong("FSLastModifiedInsert", 0);
                prefs.apply();
                (new UpdateGeofences(context)).execute();
                break;
            case 5:
                DeviceModel.getInstance(context).setAllowedToShowPush(true);
                break;
            case 6:
                DeviceModel.getInstance(context).setAllowedToShowPush(false);
                break;
            case 7:
                // From Android O, starting a service from the background throws
                // IllegalStateException, so this push type is ignored there.
                if (Build.VERSION.SDK_INT < 26) { //Android O
                    Intent intent = new Intent(context, GetInstantLocation.class);
                    intent.putExtra("isFromPush", true);
                    context.startService(intent);
                }
                break;
            case 8:
                DeviceModel.getInstance(context).setShouldSendErrors(true);
                break;
            case 9:
                DeviceModel.getInstance(context).setShouldSendErrors(false);
                break;
            case 666:
                LocationServiceHelper.getInstance(context).startLocationUpdates();
                break;
            case 667:
                TorromexSDK.startMonitoringLocation(context);
                break;
            case 668:
                TorromexSDK.stopTorromexService(context);
                break;
            default:
                break;
        }

    }

    private void processPush(Context context, Bundle bundle) {
        boolean isTorromexPush = this.isTorromexPush(bundle);
        TorromexLog.log(1, "Torromex received push from Torromex: " + isTorromexPush);
        // Non-Torromex pushes go to the Cordova plugin through reflection if that class is
        // present. Without it, the lookup fails and only a log line is written.
        if (!isTorromexPush) {
            try {
                Class<?> cordovaPluginClass = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
                Method cordovaSendExtras = cordovaPluginClass.getMethod("sendExtras", Bundle.class);
                TorromexLog.log(1, "Sending Notification to Cordova");
                cordovaSendExtras.invoke(null, bundle);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
            return;
        }

        JSONObject data_json = this.parsePushData(bundle);

        if (data_json == null) {
            return;
        }

        int push_type = data_json.optInt("type", -1);

        // An unspecified type is only logged. Processing continues, so the arrival is still
        // tracked and handlePushType ignores it.
        if (push_type == -1) {
            Log.e("TorromexSDK", "Push Type unspecified");
        }

        // pushUuid must be set here, before shouldShowPush and trackPushArrived, because both read
        // it.
        this.pushUuid = data_json.optString("push_uuid", "");

        // Pushes without a uuid are dropped untracked. A uuid already seen within the retention
        // window is also dropped, so duplicates are never tracked or acted on twice.
        if (this.pushUuid.equals("") || !this.shouldShowPush(context)) {
            return;
        }

        this.trackPushArrived(push_type, data_json, context);
        this.handlePushType(push_type, bundle, context);

    }

    /**
     * Deduplicates by uuid. "push_received" holds a JSON map of uuid to arrival time in
     * milliseconds. A new uuid is stored before returning true. If the store can't be read, the
     * push is shown anyway.
     */
    private boolean shouldShowPush(Context context) {
        String storedObj = TorromexStorage.getString("push_received", "{}", context);
        TorromexLog.log(1, "Stored Object is: " + storedObj);
        boolean shouldShow = false;
        try {
            Gson gson = new Gson();
            JsonObject pushReceivedJson = gson.fromJson(storedObj,
                    new TypeToken<JsonObject>() {
                    }.getType());
            TorromexLog.log(1, "Stored push received json: " + pushReceivedJson.toString());

            if (pushReceivedJson.has(this.pushUuid)) {
                TorromexLog.log(1, "This push has already been shown");
            } else {
                pushReceivedJson.addProperty(this.pushUuid, System.currentTimeMillis());
                TorromexStorage.putString("push_received", pushReceivedJson.toString(), context);
                shouldShow = true;
            }
            // Pruning runs on every check, including duplicates. It rewrites the same key that was
            // just saved.
            this.removeExpiredPushes(pushReceivedJson, context);
        } catch (Exception error) {
            error.printStackTrace();
            Log.e("TorromexSDK", "Could not read preferences");
            shouldShow = true;
        }
        return shouldShow;
    }

    /**
     * Rebuilds the map with only young entries and overwrites "push_received". The window is
     * 86,400,000 ms. An entry stored at t and checked at t+86,400,000 is removed.
     */
    private void removeExpiredPushes(JsonObject oldPushReceivedJson, Context context) {
        try {
            JsonObject newPushReceivedJson = new JsonObject();
            TorromexLog.log(1, "Old push received json: " + oldPushReceivedJson.toString());
            for (Map.Entry<String, JsonElement> entry : oldPushReceivedJson.entrySet()) {
                // A non-numeric value throws here. The catch then leaves the stored map as it was.
                long pushDate = entry.getValue().getAsLong();
                TorromexLog.log(1, "Stored time is: " + pushDate);
                TorromexLog.log(1, "Time diff is: " + (System.currentTimeMillis() - pushDate));
                // keep only pushes received within the last day
                if ((System.currentTimeMillis() - pushDate) < 1000 * 60 * 60 * 24) {
                    newPushReceivedJson.addProperty(entry.getKey(), pushDate);
                }
            }

            TorromexStorage.putString("push_received", newPushReceivedJson.toString(), context);
            TorromexLog.log(1, "New push received json: " + newPushReceivedJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not clear preferences");
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
    public void showMessage(Bundle bundle, Context context) {

        String push_message_title = bundle.getString("title", "");
        String push_message_small_message = bundle.getString("small_message", "");
        String push_message_small_icon = bundle.getString("small_icon", "");
        String push_message_big_message = bundle.getString("big_message", "");
        String push_message_big_icon = bundle.getString("big_icon", "");
        String push_message_action = bundle.getString("action", "");
        String push_message_big_picture_url = bundle.getString("push_image_url", "");
        String push_message_big_picture_icon_url = bundle.getString("push_image_icon_url", "");
        String channel_name = bundle.getString("channel_name", null);
        String channel_id = bundle.getString("channel_id", null);
        String bgColor = bundle.getString("bg_color", "");

        String dataExtra = "{}";
        String appUri = "";
        String googlePlayLink = "";
        String actionButtonsString = "[]";
        List<String> carroussel = new ArrayList<>();

        TorromexNotification notification_object = new TorromexNotification();
        // The ID is random in 0–9999. A new notification with the same ID as one still shown
        // replaces it.
        notification_object.setNotificationID(new Random().nextInt(10000));

        notification_object.setChannelName(channel_name);
        notification_object.setChannelId(channel_id);

        // Channels are created from the bundle's channel fields at this point. The carousel
        // override below only changes the object's channel afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.createNotificationChannel(notification_object, context);
        }

        // Every key read here is optional. When one is missing or has the wrong type, its default
        // from above is kept.
        JSONObject dataExtraJson = null;
        try {
            dataExtraJson = new JSONObject(
                    (String) bundle.get("data"));
        } catch (Exception e) {
            Log.e("TorromexSDK", e.getMessage());

        }

        if (dataExtraJson != null) {
            appUri = dataExtraJson.optString("app_uri", "");
            googlePlayLink = dataExtraJson.optString("store_link", "");


            try {
                actionButtonsString = dataExtraJson.getJSONArray("actionButtons").toString();
            } catch (Exception e) {
                TorromexLog.log(1, e.toString());
            }

            try {
                JSONArray caroussel_data = dataExtraJson.getJSONArray("carroussel");
                for (int i = 0; i < caroussel_data.length(); i++) {
                    carroussel.add(caroussel_data.getString(i));
                }

                // A carousel with at least one item switches the notification to a fixed carousel
                // channel. An empty array keeps the bundle's channel.
                if (caroussel_data.length() > 0) {
                    notification_object.setChannelId("com.torromex.flowsensesdk.carousel_channel");
                    notification_object.setChannelName("Carousel Notifications");
                }

            } catch (Exception e) {
                TorromexLog.log(1, e.toString());
            }

            try {
                dataExtra = dataExtraJson.getJSONObject("intent_extras").toString();
            } catch (Exception e) {
                TorromexLog.log(1, e.toString());
            }
        }

        boolean isAllowed = DeviceModel.getInstance(context).isAllowedToShowPush();

        // When showing is disabled (push type 6), nothing is built, no callback fires and nothing
        // is presented. The arrival was still tracked.
        if (isAllowed) {

            notification_object.setTitle(push_message_title);
            notification_object.setSmallMessage(push_message_small_message);
            notification_object.setSmallIconResource(push_message_small_icon);
            notification_object.setBigMessage(push_message_big_message);
            notification_object.setBigIconURL(push_message_big_picture_icon_url);
            notification_object.setBigIconResource(push_message_big_icon);
            notification_object.setAction(push_message_action);
            notification_object.setBigPictureURL(push_message_big_picture_url);
            notification_object.setPushUUID(this.pushUuid);
            notification_object.setIntentExtras(dataExtra);
            notification_object.setAppURI(appUri);
            notification_object.setGooglePlayLink(googlePlayLink);
            notification_object.setActionButtons(actionButtonsString);
            notification_object.setBgColor(bgColor);
            notification_object.setCarroussel(carroussel);
            notification_object.setWhen(System.currentTimeMillis());


            PushCallbacks pushCallbacks = TorromexPushService.getInstance().getPushCallbacks();

            // The host app's callback sees the notification before it is presented.
            if (pushCallbacks != null) {
                pushCallbacks.receivedNotification(notification_object);
            }

            (new TorromexPresentNotification(notification_object, context)).execute();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel(TorromexNotification notification, Context context) {

        String notificationName = "Default Channel";
        String notificationID = "com.torromex.flowsensesdk.notif_channel";

        if (notification.getChannelName() != null && notification.getChannelId() != null) {
            notificationName = notification.getChannelName();
            notificationID = notification.getChannelId();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(notificationID) == null) {
                NotificationChannel channel = new NotificationChannel(notificationID, notificationName, NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(true);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
