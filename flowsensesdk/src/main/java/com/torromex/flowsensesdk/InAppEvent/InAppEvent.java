/*
 * Builds one JSON event record per call and hands it to AnalyticsSendTask; which public method is
 * called decides the stream. A record combines device identifiers, the stored session id, a local
 * timestamp, the last stored location, an optional fresh fix and the caller's key/value map.
 * SaveAndSendEvent and SaveAndSendGeolocalizedEvent first ask InAppMessageBase to show any message
 * triggered by the event name. The geolocated path sends nothing directly. It registers a location
 * callback that builds and sends the record, and buildEventJson then removes that callback through
 * the shared fields. A non-located send on the same instance also removes a pending callback.
 */
package com.torromex.flowsensesdk.InAppEvent;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.torromex.flowsensesdk.AppUsage.MonitorAppUsage;
import com.torromex.flowsensesdk.Helpers.PermissionUtils;
import com.torromex.flowsensesdk.InAppMessages.InAppMessageBase;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.LocationStore;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppEvent {
    
    /**
     * Set by SaveAndSendGeolocalizedEvent and read by buildEventJson to stop the location updates.
     */
    private LocationCallback locationCallback;
    private FusedLocationProviderClient locationClient;
    
    /**
     * Sections are added in order. If one builder throws, the catch logs it and the keys added so
     * far are still returned. The result always ends with a comma, even for an empty object
     * ("{},").
     */
    private String buildEventJson(Context context, final String eventName, Map eventParameters, Location location)
    {
        JSONObject jsonObject = new JSONObject();
        // Formats in the device's default time zone and appends a numeric offset such as +0100.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

        try
        {
            jsonObject.put("torromex_ids", buildDeviceJson(context));

            jsonObject.put("event_name", eventName);

            jsonObject.put("session_id", SharedPrefs.loadString("fsSessionId", "", context));

            Date date = new Date();
            String time = sdf.format(date);
            jsonObject.put("event_timestamp", time);

            // A null from the builder removes the key in org.json, so last_location,
            // active_location and key_values are left out rather than written as null.
            jsonObject.put("last_location", buildLastLocationJson(context));

            jsonObject.put("active_location", buildLocationJson(context,location));
            jsonObject.put("key_values", buildKeyValuesJson(context, eventParameters));

            // Unregisters the geolocation callback once a record has been built, which ends the
            // two-minute updates after the first located event.
            if(locationClient != null) {
                try {
                    locationClient.removeLocationUpdates(locationCallback);
                } catch (Exception e) {
                    Log.e("TorromexSDK", e.toString());
                }
            }
        }
        catch(Exception e)
        {
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", e.toString());
        }

        return jsonObject.toString() + ",";
    }

    /**
     * Returns null for a null map, so the record omits key_values. Cordova mode is detected by
     * whether the plugin class can be loaded.
     */
    private static JSONObject buildKeyValuesJson(Context context, Map eventParameters) {
        if (eventParameters == null) {
            return null;
        } else {
            JSONObject jsonObject = new JSONObject();
            SimpleDateFormat sdfOld = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfNew = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            boolean isCordova = true;

            try {
                Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
            } catch (Exception e) {
                isCordova = false;
                SdkLogger.log(1,"Not Cordova");
            }

            Iterator i = eventParameters.entrySet().iterator();
            try {
                while(i.hasNext()) {
                    Map.Entry e = (Map.Entry)i.next();

                    // In Cordova mode each value is cast to String and parsed as ISO. Non-strings
                    // and unparsable strings fall through to the raw value. The 'Z' is a literal,
                    // so the clock time is kept: "…T10:30:00.000Z" becomes "… 10:30:00".
                    if (isCordova) {
                        // Cordova delivers dates as ISO strings; fall back to the raw value if parsing fails
                        try {
                            String newDate = sdfOld.format(sdfNew.parse((String)e.getValue()));
                            jsonObject.put(e.getKey().toString(), newDate);
                        } catch (Exception exc) {
                            jsonObject.put(e.getKey().toString(), e.getValue());
                        }
                    } else if (e.getValue() instanceof Date) {
                        jsonObject.put(e.getKey().toString(), sdfOld.format((Date)e.getValue()));
                    } else {
                        jsonObject.put(e.getKey().toString(), e.getValue());
                    }
                }
            } catch (Exception exc) {
                Log.e("TorromexSDK", exc.toString());
            }
            return jsonObject;
        }
    }

    /**
     * Coordinates are stored as doubles [latitude, longitude]. The timestamp comes from the fix's
     * own time: DateFormat.format accepts the long as a Number.
     */
    private static JSONObject buildLocationJson(Context context, Location location) throws JSONException {

        LocationStore.getInstance();
        JSONObject jsonObject = new JSONObject();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

        if(location != null)
        {
            JSONArray activeJsonArray =  new JSONArray();
            activeJsonArray.put(location.getLatitude());
            activeJsonArray.put(location.getLongitude());
            jsonObject.put("coordinates", activeJsonArray);

            long timeMs = location.getTime();
            String time = sdf.format(timeMs);
            jsonObject.put("timestamp", time);

            return jsonObject;
        }
        else
        {
            return null;
        }
    }
    /**
     * The store returns strings. If either one is exactly "0.0", no fix is stored and the method
     * returns null. Unlike active_location, these coordinates are written as strings.
     */
    private static JSONObject buildLastLocationJson(Context context) throws JSONException {

        LocationStore locationStore = LocationStore.getInstance();
        JSONObject jsonObject = new JSONObject();

        String latitude = locationStore.getLatitude(context);
        String longitude = locationStore.getLongitude(context);

        if(latitude.equals("0.0") || longitude.equals("0.0"))
        {
            return null;
        }

        JSONArray lastJsonArray =  new JSONArray();
        lastJsonArray.put(latitude);
        lastJsonArray.put(longitude);
        jsonObject.put("coordinates", lastJsonArray);

        return jsonObject;

    }

    /**
     * Copies the five identifiers from the DeviceModel singleton as they are.
     */
    private static JSONObject buildDeviceJson(Context context) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        DeviceModel deviceModel = DeviceModel.getInstance(context);

        jsonObject.put("campaign_id", deviceModel.getCampaign_id());
        jsonObject.put("torromex_id", deviceModel.getTorromex_id());
        jsonObject.put("install_id", deviceModel.getInstall_id());
        jsonObject.put("partner_id", deviceModel.getPartner_id());
        jsonObject.put("advertising_id", deviceModel.getAdvertising_id());

        return jsonObject;
    }

    /**
     * A failure here is only logged, so sending the event still goes ahead.
     */
    private static void showInAppMessage(String eventName)
    {
        try {
            Application currentApp = MonitorAppUsage.getInstance().getApplication();
            InAppMessageBase inAppMessageBase = InAppMessageBase.getInstance(currentApp);
            inAppMessageBase.verifyTriggeredInAppsAndShow(eventName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not show message");
        }
    }

    /**
     * Used to send in app message empty events
     * The (false, true) flags send the record to the "inapp_messages" stream.
     *
     * @param context Application context
     * @param eventName Event name
     */
    public void saveAndSendInAppMessageEvent(Context context, final String eventName, final Map eventParameters)
    {
        // With a null location there is no active_location, and no in-app message display is
        // triggered.
        String json = buildEventJson(context,eventName, eventParameters, null);
        AnalyticsSendTask analyticsSendTask = new AnalyticsSendTask(context,false, true);
        analyticsSendTask.execute(json);
    }

    /**
     * SaveAndSendEvent shall be used to generate and send dynamic events
     * it will trigger InAppMessages but wont send geo located data
     *
     * @param context Application context
     * @param eventName Event name
     */
    public void SaveAndSendEvent(Context context, final String eventName, final Map eventParameters)
    {
        // Message display is attempted before sending and does not depend on it.
        showInAppMessage(eventName);

        String json = buildEventJson(context,eventName, eventParameters, null);
        AnalyticsSendTask analyticsSendTask = new AnalyticsSendTask(context,false, false);
        analyticsSendTask.execute(json);
    }

    /**
     * SaveAndSendEventPush shall be used to send push events
     *
     * @param context Application context
     * @param eventName Event name
     */
    public void SaveAndSendEventPush(Context context, final String eventName, final Map eventParameters) {

        // Unlike SaveAndSendEvent, this does not trigger in-app messages.
        String json = buildEventJson(context,eventName, eventParameters, null);
        AnalyticsSendTask analyticsSendTask = new AnalyticsSendTask(context,true, false);
        analyticsSendTask.execute(json);
    }

    /**
     * Generate and send a geo localized event
     *
     * @param context Application context
     * @param eventName Event name
     */
    public void SaveAndSendGeolocalizedEvent(Context context, final String eventName, final Map eventParameters)
    {

        // The message is shown even when permission or location services are missing and nothing
        // is sent.
        showInAppMessage(eventName);

        // Either fine or coarse permission is enough. Without both, the event is dropped, not
        // queued.
        if( (PermissionUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) &&
                (PermissionUtils.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED))
        {
            Log.e("TorromexSDK", "Not allowed to send event");
        }
        else
        {

            if (!PermissionUtils.isLocationEnabled(context)) {
                Log.e("TorromexSDK", "Location Services not enabled, so not allowed to send event");
            } else {
                // Both fields are replaced, so the removal in buildEventJson reaches only the
                // callback registered most recently.
                locationClient = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
                LocationRequest locationRequest = LocationRequest.create(); //Use balanced power accuracy.
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                // 120000 ms is two minutes, used for both the normal and the fastest interval.
                locationRequest.setInterval(120000);
                locationRequest.setFastestInterval(120000);

                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }

                        if (locationResult.getLastLocation() != null) {
                            // The fix is non-null here, so active_location is present; building
                            // this record also unregisters the callback.
                            String json = buildEventJson(context, eventName, eventParameters, locationResult.getLastLocation());

                            AnalyticsSendTask analyticsSendTask = new AnalyticsSendTask(context, false, false);
                            analyticsSendTask.execute(json);
                        }
                    }
                };

                // A null looper makes callbacks run on the calling thread's looper.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }
    }
}
