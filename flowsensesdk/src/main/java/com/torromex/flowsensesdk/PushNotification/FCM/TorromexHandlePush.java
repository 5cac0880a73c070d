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
import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.RemoveGeofences;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.PushNotification.TorromexNotification;
import com.torromex.flowsensesdk.PushNotification.TorromexPresentNotification;
import com.torromex.flowsensesdk.PushNotification.TorromexPushService;
import com.torromex.flowsensesdk.PushNotification.PushCallbacks;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.torromex.flowsensesdk.SdkLogger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is built per incoming push, and the constructor does all the work. pushUuid is set
 * by trackPushArrived and later read by showMessage, so tracking must run before handleAction.
 */
public class TorromexHandlePush {

	private String pushUuid = "";

	public TorromexHandlePush(Context context, Map<String, String> remoteMessage) {

		// Every data entry is copied as a string extra, so the app receiver and the SDK handlers
		// see the same keys.
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : remoteMessage.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}

		// This is the receiver class name stored under "FSCallbackReceiver". The broadcast targets
		// that component directly, and any failure is only logged.
		String callbackName = SharedPrefs.loadString("FSCallbackReceiver", "", context.getApplicationContext());
		try {
			Intent i = new Intent();
			i.putExtras(bundle);
			i.setComponent(new ComponentName(context.getApplicationContext(), callbackName));
			context.getApplicationContext().sendBroadcast(i);
		} catch (Exception e){
			Log.e("TorromexSDK", "Could not call push callback receiver");
			e.printStackTrace();
		}

		PushCallbacks callback = TorromexPushService.getInstance().getPushCallbacks();
		if (callback != null) callback.receivedNotification(bundle);

		// Torromex handling runs whether or not the broadcast to the app was sent.
		handlePush(context, bundle);
	}

	/**
	 * Checks if the push is from Torromex
	 * @param extras Arrived extras
	 * @return True if the push is from Torromex
	 */
	private boolean isTorromexPush(Bundle extras){

		try {
			// Boolean.valueOf returns true only for "true", ignoring case. A missing key gives
			// null, which yields false.
			String isTorromexPush = (String) extras.get("is_torromex");
			return Boolean.valueOf(isTorromexPush);
		} catch (Exception ex) {
			Log.e("TorromexSDK", ex.toString());
		}

		return false;
	}

	/**
	 * Gets the Torromex data from push
	 * @param extras Arrived extras
	 * @return JSONObject of the push Torromex data
	 */
	private JSONObject parseData(Bundle extras){
		// Returns null when the payload is not valid JSON, and handlePush then stops.
		String data = (String) extras.get("data");

		try {
			return new JSONObject(data);
		} catch (JSONException e) {
			Log.e("TorromexSDK", e.toString());
		}

		return null;
	}

	/**
	 * Sends an event to backend when push arrived on device
	 * @param notificationType Type of the notification
	 * @param torromexData   The Torromex data from push
	 * @param context Application Context
	 */
	private void trackPushArrived(int notificationType, JSONObject torromexData, Context context){
		Map<String, String> arrivedPushDetails = new HashMap<>();

		//Add notification type to push details
		arrivedPushDetails.put("type", String.valueOf(notificationType));

		//Add push UUID if exists
		pushUuid = torromexData.optString("push_uuid", "");

		// Without a push_uuid no arrived event is sent, and pushUuid stays empty for the
		// notification.
		if (pushUuid.equals("")){
			return;
		}
		arrivedPushDetails.put("push_uuid", pushUuid);

		//Add timestamp
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		// The timestamp uses device local time with a numeric zone offset such as +0300.
		Date resultDate = new Date();
		arrivedPushDetails.put("timestamp", dateFormat.format(resultDate));

		//Send push_arrived event
		InAppEvent sendPushArrivedEvent = new InAppEvent();
		sendPushArrivedEvent.SaveAndSendEventPush(context, "push_arrived", arrivedPushDetails);
	}


	/**
	 * Handle SDK's actions by push
	 * @param notificationType Type of the push
	 * @param extras Arrived extras
	 * @param context Application context
	 */
	private void handleAction(int notificationType,  Bundle extras, Context context){

		// Types not listed here, including the -1 used when "type" is missing, do nothing.
		switch (notificationType){

			// Push Notification
			case 0 : {
				showMessage(extras, context);
				break;
			}

			// ------------------------------- SDK Controls ---------------------------- //
			case 1 : {
				// Type 1 triggers both a geofence update and a removal.
				// Both tasks are started back to back. Their completion order is not fixed by this
				// code.
				new UpdateGeofences(context).execute();
				new RemoveGeofences(context).execute();
				break;
			}
			case 2 : {
				new UpdateGeofences(context).execute();
				break;
			}

			case 3 : {
				new RemoveGeofences(context).execute();
				break;
			}

			case 4 : {
				DBHelper_Geofence dbHelper_geofence = DBHelper_Geofence.getInstance(context);
				DBManager_Geofence dbManager_geofence = DBManager_Geofence.getInstance(dbHelper_geofence);
				// The stored geofences are dropped and FSLastModifiedInsert is reset to 0 before
				// updating, so the update starts from an empty store with no last-modified mark.
				dbManager_geofence.dropDB();

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor;
				editor = settings.edit();
				editor.putLong("FSLastModifiedInsert", 0);
				editor.apply();

				new UpdateGeofences(context).execute();
				break;
			}

			case 5 : {
				DeviceModel.getInstance(context).setAllowedToShowPush(true);
				break;
			}

			case 6 : {
				DeviceModel.getInstance(context).setAllowedToShowPush(false);
				break;
			}
			case 7 : {
				// Type 7 starts the location service only below Android O. On O and later it has
				// no effect.
				// From Android O, starting a service from the background throws
				// IllegalStateException, so this push type is ignored there.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					Intent instantLocationIntent = new Intent(context, GetInstantLocation.class);
					instantLocationIntent.putExtra("isFromPush", true);
					context.startService(instantLocationIntent);
				}
				break;
			}
			case 8 : {
				DeviceModel.getInstance(context).setShouldSendErrors(true);
				break;
			}

			case 9 : {
				DeviceModel.getInstance(context).setShouldSendErrors(false);
				break;
			}

			// Types 666 to 668 stop the location scheduler, start location monitoring, or stop the
			// Torromex service.
			case 666 : {
				LocationScheduler.getInstance(context).stop();
				break;
			}

			case 667 : {
				TorromexSDK.startMonitoringLocation(context);
				break;
			}

			case 668 : {
				TorromexSDK.stopTorromexService(context);
				break;
			}

		}
	}


	/**
	 * Handles Torromex Push
	 * @param context Application Context
	 * @param extras Arrived extras
	 */
	private void handlePush(Context context, Bundle extras){


		boolean isTorromexPush = isTorromexPush(extras);

		//If the push was not sent by Torromex we will forward the push to another SDK e.g Cordova
		SdkLogger.log(1, "Torromex received push from Torromex: " + isTorromexPush);

		// Pushes not marked is_torromex are handed to the Cordova plugin through reflection. If
		// that class or method is absent, the exception is only logged.
		if (!isTorromexPush) {
			try {
				Class<?> c = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
				Method method = c.getMethod("sendExtras", Bundle.class);

				SdkLogger.log(1, "Sending Notification to Cordova");
				method.invoke(null, extras);

			} catch (Exception e) {
				Log.e("TorromexSDK", e.toString());
			}

			return;
		}

		JSONObject torromexData = parseData(extras);
		if (torromexData ==  null){
			return;
		}

		// A missing type is logged, but handling continues. The arrived event is still sent, and
		// no action matches -1.
		int notificationType = torromexData.optInt("type", -1);
		if (notificationType == -1){
			Log.e("TorromexSDK", "Push Type unspecified");
		}

		// pushUuid must be set here, before shouldShowPush and trackPushArrived, because both read
		// it.
		this.pushUuid = torromexData.optString("push_uuid", "");

		// Pushes without a uuid are dropped untracked. A uuid already seen within the retention
		// window is also dropped, so duplicates are never tracked or acted on twice.
		if (this.pushUuid.equals("") || !this.shouldShowPush(context)) {
			return;
		}

		// Send event when push arrived on device
		trackPushArrived(notificationType, torromexData, context);

		//Handle SDK's actions by push
		handleAction(notificationType, extras, context);

	}


	/**
	 * Deduplicates by uuid. "push_received" holds a JSON map of uuid to arrival time in
	 * milliseconds. A new uuid is stored before returning true. If the store can't be read, the
	 * push is shown anyway.
	 */
	private boolean shouldShowPush(Context context) {
		String storedObj = SharedPrefs.loadString("push_received", "{}", context);
		SdkLogger.log(1, "Stored Object is: " + storedObj);
		boolean shouldShow = false;
		try {
			Gson gson = new Gson();
			JsonObject pushReceivedJson = gson.fromJson(storedObj,
					new TypeToken<JsonObject>() {
					}.getType());
			SdkLogger.log(1, "Stored push received json: " + pushReceivedJson.toString());
			// Entries older than the window are pruned before the check, so an expired uuid counts
			// as new.
			this.removeExpiredPushes(pushReceivedJson, context);
			pushReceivedJson = gson.fromJson(SharedPrefs.loadString("push_received", "{}", context), JsonObject.class);

			if (pushReceivedJson.has(this.pushUuid)) {
				SdkLogger.log(1, "This push has already been shown");
			} else {
				pushReceivedJson.addProperty(this.pushUuid, System.currentTimeMillis());
				SharedPrefs.moveStringPref("push_received", pushReceivedJson.toString(), context);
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
			SdkLogger.log(1, "Old push received json: " + oldPushReceivedJson.toString());
			for (Map.Entry<String, JsonElement> entry : oldPushReceivedJson.entrySet()) {
				// A non-numeric value throws here. The catch then leaves the stored map as it was.
				long pushDate = entry.getValue().getAsLong();
				SdkLogger.log(1, "Stored time is: " + pushDate);
				SdkLogger.log(1, "Time diff is: " + (System.currentTimeMillis() - pushDate));
				// keep only pushes received within the last day
				if ((System.currentTimeMillis() - pushDate) < 1000 * 60 * 60 * 24) {
					newPushReceivedJson.addProperty(entry.getKey(), pushDate);
				}
			}

			SharedPrefs.moveStringPref("push_received", newPushReceivedJson.toString(), context);
			SdkLogger.log(1, "New push received json: " + newPushReceivedJson.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TorromexSDK", "Could not clear preferences");
		}

	}

	/**
	 * Handle the Push Data
	 * @param extras Push message data
	 * @param context Application context
	 */
	@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
	public void showMessage(Bundle extras, Context context){


		// Missing keys default to empty strings. The channel name and id default to null, so
		// createNotificationChannel falls back to the default channel.
		String title            = extras.getString("title", "");
		String smallMessage     = extras.getString("small_message", "");
		String smallIconImage   = extras.getString("small_icon", "");
		String bigMessage       = extras.getString("big_message", "");
		String bigIconImage     = extras.getString("big_icon", "");
		String action           = extras.getString("action", "");
		String bigPictureURL    = extras.getString("push_image_url", "");
		String bigIconURL       = extras.getString("push_image_icon_url", "");
		String channelName		= extras.getString("channel_name", null);
		String channelId		= extras.getString("channel_id", null);
		String bgColor			= extras.getString("bg_color", "");

		TorromexNotification notification = new TorromexNotification();
		// The notification ID is random in the range 0 to 9999.
		notification.setNotificationID(new Random().nextInt(10000));
		notification.setChannelName(channelName);
		notification.setChannelId(channelId);

		// The channel is created from the payload values before the carousel check below can
		// switch the notification to the carousel channel.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.createNotificationChannel(notification, context);
		}


		//Extract data from the data field in push
		String appUri = "";
		String googlePlayLink = "";
		String actionButtons = "[]";
		ArrayList<String> carouselPictures = new ArrayList<>();
		String extrasData = "{}";

		try {

			// If the data field fails to parse, the defaults above are kept. Each optional field
			// has its own try, so one missing field does not drop the others.
			JSONObject jSON = new JSONObject((String) extras.get("data"));

			appUri = jSON.optString("app_uri", "");
			googlePlayLink = jSON.optString("store_link", "");
			try {
				actionButtons = jSON.getJSONArray("actionButtons").toString();
			} catch (Exception e){
				SdkLogger.log(1, e.toString());
			}
			try {
				JSONArray jSONArray = jSON.getJSONArray("carroussel");
				for (int i = 0; i < jSONArray.length(); i++) {
					carouselPictures.add(jSONArray.getString(i));
				}
				// A non-empty carroussel array moves the notification to a fixed carousel channel,
				// replacing the payload channel values.
				if(jSONArray.length() > 0){
					channelId = "com.torromex.flowsensesdk.carousel_channel";
					notification.setChannelId(channelId);
					channelName = "Carousel Notifications";
					notification.setChannelName(channelName);
				}

			} catch (Exception e){
				SdkLogger.log(1, e.toString());
			}
			try {
				extrasData = jSON.getJSONObject("intent_extras").toString();
			} catch (Exception e){
				SdkLogger.log(1, e.toString());
			}

			} catch (Exception ex) {
			Log.e("TorromexSDK", ex.getMessage());
		}




		// When showing push is disabled (type 6), nothing is built, no callback is made and
		// nothing is shown.
		if (DeviceModel.getInstance(context).isAllowedToShowPush()) {
			//create the basic notification elements
			notification.setTitle(title);
			notification.setSmallMessage(smallMessage);
			notification.setSmallIconResource(smallIconImage);
			notification.setBigMessage(bigMessage);
			notification.setBigIconURL(bigIconURL);
			notification.setBigIconResource(bigIconImage);
			notification.setAction(action);
			notification.setBigPictureURL(bigPictureURL);
			notification.setPushUUID(pushUuid);
			notification.setIntentExtras(extrasData);
			notification.setAppURI(appUri);
			notification.setGooglePlayLink(googlePlayLink);
			notification.setActionButtons(actionButtons);
			notification.setBgColor(bgColor);
			notification.setCarroussel(carouselPictures);
			notification.setWhen(System.currentTimeMillis());

			// The app callback receives the fully built notification before it is presented.
			PushCallbacks pushCallbacks = TorromexPushService.getInstance().getPushCallbacks();
			if(pushCallbacks != null){
				pushCallbacks.receivedNotification(notification);
			}

			//Show the notification
			new TorromexPresentNotification(notification, context).execute();
		}


	}

	/**
	 * Create Notification Channel
	 */

	@RequiresApi(api = Build.VERSION_CODES.O)
	public void createNotificationChannel(TorromexNotification notification, Context context) {
		CharSequence channelName = "Default Channel";
		String channelId = "com.torromex.flowsensesdk.notif_channel";

		// The payload values are used only when both name and id are present. Otherwise the
		// default channel is used.
		if(notification.getChannelName() != null && notification.getChannelId() != null){
			channelName = notification.getChannelName();
			channelId = notification.getChannelId();
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// An existing channel is never recreated, so the settings from its first creation
			// stay.
			if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
				int importance = NotificationManager.IMPORTANCE_HIGH;

				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
				// Channel settings must be set before the channel is registered
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationChannel.enableVibration(true);
				// Register the channel with the system; you can't change the importance
				// or other notification behaviors after this
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}



}
