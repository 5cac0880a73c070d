package com.torromex.flowsensesdk.InAppEvent;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.torromex.flowsensesdk.AppUsage.MonitorAppUsage;
import com.torromex.flowsensesdk.TorromexLog;
import com.torromex.flowsensesdk.InAppMessages.InAppMessageBase;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.LocationCache;
import com.torromex.flowsensesdk.errors.ErrorReporter;
import com.torromex.flowsensesdk.preferences.PreferenceReader;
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
import org.json.JSONStringer;

/**
 * Builds event JSON and hands it to InAppEventSender. Holds the location client and callback of
 * the last geolocalized request so buildEventJson can remove its updates.
 */
public class InAppEvent {

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    /**
     *
     * Build a JSON to be used as the data stream to be sent to our Kinesis Firehose
     *
     * @param context Application context
     * @param eventName Event name
     * @param keyValues Dynamic key values
     * @param activeLocation Used when event is to be geo localized
     */
    private String buildEventJson(Context context, String eventName, Map keyValues,
                                  Location activeLocation) {

        DeviceModel deviceModel = DeviceModel.getInstance(context);
        LocationCache locationCache = LocationCache.getInstance();

        String campaignId = deviceModel.getCampaign_id();
        String torromexId = deviceModel.getTorromex_id();
        String installId = deviceModel.getInstall_id();
        String partnerId = deviceModel.getPartner_id();
        String advertisingId = deviceModel.getAdvertising_id();

        // dateTimeFormat carries the zone offset and is used for event and location timestamps;
        // dateFormat has no zone and is used for key values; dateTimeFormatString only parses
        // Cordova strings with a literal 'Z'.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateTimeFormatString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        JSONStringer json = new JSONStringer();

        try {
            json.object()
                    .key("torromex_ids").object()
                    .key("campaign_id").value(campaignId)
                    .key("torromex_id").value(torromexId)
                    .key("install_id").value(installId)
                    .key("partner_id").value(partnerId)
                    .key("advertising_id").value(advertisingId)
                    .endObject()
                    .key("event_name").value(eventName)
                    .key("session_id").value(PreferenceReader.getString("fsSessionID", "", context))
                    .key("event_timestamp").value(dateTimeFormat.format(new Date()));


            String latitude = locationCache.getLatitude(context);
            String longitude = locationCache.getLongitude(context);
            // Cached coordinates of "0.0" mean no known location, and last_location is then sent
            // as JSON null.
            if (!latitude.equals("0.0") && !longitude.equals("0.0")) {
                JSONArray coordinates = new JSONArray().put(latitude).put(longitude);
                json.key("last_location").object()
                        .key("coordinates").value(coordinates)
                        .key("timestamp").value(locationCache.getLocationTimestamp(context))
                        .endObject();
            }else{
                // value(null) writes JSON null, so last_location and active_location are always
                // present as keys.
                json.key("last_location").value(null);
            }
            if(activeLocation != null) {
                JSONArray activeCoordinates = new JSONArray().put(activeLocation.getLatitude()).put(activeLocation.getLongitude());
                json.key("active_location").object()
                        .key("coordinates").value(activeCoordinates)
                        .key("timestamp").value(dateTimeFormat.format(activeLocation.getTime()))
                        .endObject();
            } else {
                json.key("active_location").value(null);
            }

            json.key("key_values").object();
            // A null keyValues throws NullPointerException here, which the outer catch reports.
            Iterator it = keyValues.entrySet().iterator();

            boolean isCordova = false;
            try {
                // Class.forName throws when the Cordova plugin class is absent, leaving isCordova
                // false.
                Class torromexPlugin = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
                if(torromexPlugin != null) {
                    isCordova = true;
                }
            } catch (Exception e) {
                TorromexLog.log(1,"Not Cordova");
            }
            // A failing entry is logged and ends the key values object
            try {
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    if(isCordova) {
                        try {
                            // In Cordova, string values in the ISO format are rewritten as
                            // yyyy-MM-dd HH:mm:ss; values that are not strings or do not parse are
                            // written unchanged.
                            String formattedDate = dateFormat.format(dateTimeFormatString.parse((String) pair.getValue()));
                            json.key(pair.getKey().toString()).value(formattedDate);
                        } catch (Exception e) {
                            json.key(pair.getKey().toString()).value(pair.getValue());
                        }
                    } else {
                        // Outside Cordova only Date values are reformatted; everything else goes
                        // to JSONStringer.value as given.
                        if(pair.getValue() instanceof Date) {
                            json.key(pair.getKey().toString()).value(dateFormat.format(pair.getValue()));
                        }else{
                            json.key(pair.getKey().toString()).value(pair.getValue());
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("TorromexSDK", ex.toString());
            }
            // Closes key_values, then the root object; this also runs after an entry failed.
            json.endObject().endObject();

            // Removing updates here makes a geolocalized event send once, on its first location.
            // Any later event build, located or not, also stops a pending location request.
            if(locationClient != null) {
                try{
                    locationClient.removeLocationUpdates(locationCallback);
                }catch (Exception e){
                    Log.e("TorromexSDK", e.toString());
                }
            }

        } catch (Exception e) {
            ErrorReporter.report(context, e);
            Log.e("TorromexSDK",e.toString());
        }

        // Every returned record ends with a comma.
        return json.toString() +  ",";
    }

    /**
     *
     * Try to use this message to trigger InAppMessages
     *
     * @param eventName Event name
     */
    private static void showInAppMessage(String eventName) {
        try {
            InAppMessageBase.getInstance(MonitorAppUsage.getInstance().getApplication()).
                    verifyTriggeredInAppsAndShow(eventName);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not show message");
        }
    }

    /**
     * Returns PERMISSION_GRANTED, which is 0, or PERMISSION_DENIED; callers compare with 0. A null
     * permission throws on M and newer.
     */
    private int checkPermission(Context context, String permission) {
        int res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission == null) {
                throw new IllegalArgumentException("permission is null");
            }

            res = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        } else {
            res = ContextCompat.checkSelfPermission(context, permission);
        }
        return res;
    }

    /**
     *
     * Used to send in app message empty events
     *
     * @param context Application context
     * @param eventName Event name
     * @param keyValues Dynamic key values
     */
    public void saveAndSendInAppMessageEvent(Context context, String eventName, Map keyValues){
        // isInApp routes the record to the inapp_messages stream; no in-app message is triggered.
        new InAppEventSender(context, false, true).execute(buildEventJson(context, eventName, keyValues, null));
    }

    /**
     *
     * SaveAndSendEvent shall be used to generate and send dynamic events
     * it will trigger InAppMessages but wont send geo located data
     *
     * @param context Application context
     * @param eventName Event name
     * @param keyValues Dynamic key values
     */
    public void SaveAndSendEvent(Context context, String eventName, Map keyValues){
        // The in-app message check runs before the event is built and queued.
        showInAppMessage(eventName);
        new InAppEventSender(context, false, false).execute(buildEventJson(context, eventName, keyValues, null));
    }

    /**
     *
     * SaveAndSendEventPush shall be used to send push events
     *
     * @param context Application context
     * @param eventName Event name
     * @param keyValues Dynamic key values
     */
    public void SaveAndSendEventPush(Context context, String eventName, Map keyValues){
        // isPush routes the record to the push_analytics stream.
        new InAppEventSender(context, true, false).execute(buildEventJson(context, eventName, keyValues, null));
    }

    /**
     * Generate and send a geo localized event
     *
     * @param context Application context
     * @param eventName Event name
     * @param keyValues Dynamic key values
     */
    public void SaveAndSendGeolocalizedEvent(final Context context, final String eventName, final Map keyValues) {
        showInAppMessage(eventName);
        // Either fine or coarse location permission is enough.
        if (checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == 0
                || checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {

            locationClient = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // 120000 ms is 2 minutes between updates; the first result removes the updates in
            // buildEventJson.
            locationRequest.setInterval(120000);
            locationRequest.setFastestInterval(120000);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }

                    if (locationResult.getLastLocation() != null) {
                        Location location = locationResult.getLastLocation();
                        new InAppEventSender(context, false, false).execute(buildEventJson(context, eventName, keyValues, location));
                    }
                }
            };

            // A null Looper delivers callbacks on the calling thread's Looper, so the caller needs
            // one.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } else {
            Log.e("TorromexSDK","Not allowed to send event");
        }
    }
}
