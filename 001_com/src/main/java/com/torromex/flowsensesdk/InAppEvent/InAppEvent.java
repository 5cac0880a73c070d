package com.torromex.flowsensesdk.InAppEvent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.LocationData;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.ErrorReporting.ErrorReporter;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONStringer;

/**
 * Builds an in-app event as JSON and hands it to AnalyticsSender. The geolocated variant first
 * waits for a fresh location fix.
 */
public class InAppEvent {


    private FusedLocationProviderClient locationClient;

    private LocationCallback locationCallback;

    /**
     * For sending In App Events.
     *
     * @param context has to be a valid context.
     * @param event   name of the event to be send
     * @param params  push key values.
     */

    public void SaveAndSendEvent(Context context, String event, Map params) {


        String eventData = buildEventJson(context, event, params, null);
        new AnalyticsSender(context, false).execute(eventData);


    }

    /**
     * Same as SaveAndSendEvent, but the record goes to the push_analytics stream.
     */
    public void SaveAndSendEventPush(Context context, String event, Map params) {

        String eventData = buildEventJson(context, event, params,null);
        new AnalyticsSender(context, true).execute(eventData);


    }

    public void SaveAndSendGeolocalizedEvent(final Context context,final String eventName,final Map params){

        // Either fine or coarse location is enough. Below M, checkPermission always reports
        // granted.
        if ((checkPermission(context,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (checkPermission(context,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Log.e("TorromexSDK","Not allowed to send event");
            return;
        }
        // Client and callback are kept in fields so buildEventJson can remove the updates once the
        // event is built.
        locationClient = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());

        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates every 2 minutes (120000 ms). The first usable fix builds the event, and
        // buildEventJson then removes the updates, so normally one event is sent per call.
        mLocationRequest.setInterval(120000);
        mLocationRequest.setFastestInterval(120000);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult == null) {
                    return;
                }

                // Without a last location nothing is sent and updates keep running.
                if(locationResult.getLastLocation() != null) {

                    String eventData = buildEventJson(context, eventName, params,
                            locationResult.getLastLocation());
                    new AnalyticsSender(context, false).execute(eventData);
                }

            }
        };

        // A null looper delivers callbacks on the calling thread's Looper, so the caller's thread
        // must have one, such as the main thread.
        locationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);

    }



    /**
     * The result always ends with a trailing comma, even when building failed partway and the
     * error was reported.
     */
    private String buildEventJson(Context context, String eventName,Map params,Location loc) {

        DeviceModel deviceModel = DeviceModel.getInstance(context);
        LocationData locationData = LocationData.getInstance();


        String campaign_id = deviceModel.getCampaign_id();
        String torromex_id = deviceModel.getTorromex_id();
        String install_id = deviceModel.getInstall_id();
        String partner_id = deviceModel.getPartner_id();
        String advertising_id = deviceModel.getAdvertising_id();


        // Event timestamps carry a zone offset. Key-value dates are written without one, and
        // incomingDate matches the ISO form Cordova values arrive in.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat incomingDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        JSONStringer eventObject = new JSONStringer();

        String event;

        try {
            eventObject.object()
                    .key("torromex_ids")
                    .object()
                    .key("campaign_id")
                    .value(campaign_id)
                    .key("torromex_id")
                    .value(torromex_id)
                    .key("install_id")
                    .value(install_id)
                    .key("partner_id")
                    .value(partner_id)
                    .key("advertising_id")
                    .value(advertising_id)
                    .endObject()
                    .key("event_name")
                    .value(eventName)
                    .key("event_timestamp")
                    .value(dateFormat.format(new Date()));

            String lat = locationData.getLatitude(context);
            String lng = locationData.getLongitude(context);


            // Stored coordinates are strings, and "0.0" in either one is taken as no fix, so
            // last_location becomes null.
            if (lat.equals("0.0") || lng.equals("0.0")) {
                eventObject.key("last_location")
                        .value(null);
            } else {
                eventObject.key("last_location")
                        .object()
                        .key("coordinates")
                        .value(new JSONArray().put(lat).put(lng))
                        .key("timestamp")
                        .value(locationData.getDate(context))
                        .endObject();

            }

            // Only the geolocated path passes a location; otherwise active_location is written as
            // an explicit null.
            if(loc != null){
                eventObject.key("active_location")
                        .object()
                        .key("coordinates")
                        .value(new JSONArray().put(loc.getLatitude()).put(loc.getLongitude()))
                        .key("timestamp")
                        .value(dateFormat.format(loc.getTime()))
                        .endObject();
            }else{
                eventObject.key("active_location")
                        .value(null);
            }


            eventObject.key("key_values")
                    .object();

            // A null params map throws here and is caught, reported and logged by the outer
            // handler.
            Set set = params.entrySet();

            Iterator iterator = set.iterator();

            //Check for Cordova
            boolean isCordova = false;
            // Class.forName throws when the plugin class is absent, so reaching the assignment
            // means the Cordova plugin is present.
            try {
                if (Class.forName("com.torromex.cordova.plugin.TorromexPlugin") != null) {
                    isCordova = true;
                }
            } catch (Exception exception) {
                SdkLog.log(1, "Not Cordova");
            }

            try {

                while (iterator.hasNext()) {
                    Map.Entry mentry = (Map.Entry) iterator.next();
                    if (isCordova) {
                        try {
                            // Cordova values are tried as ISO date strings. Anything that is not a
                            // string or fails to parse is written unchanged.
                            String formattedDate = dateFormat2.format(incomingDate.parse((String) mentry.getValue()));
                            eventObject.key(mentry.getKey().toString()).value(formattedDate);
                        } catch (Exception e) {
                            eventObject.key(mentry.getKey().toString()).value(mentry.getValue());
                        }
                    } else {
                        // Date values from native callers are written in the offset-free format.
                        if (mentry.getValue() instanceof Date) {
                            eventObject.key(mentry.getKey().toString()).value(dateFormat2.format(mentry.getValue()));
                        } else {
                            eventObject.key(mentry.getKey().toString()).value(mentry.getValue());
                        }
                    }
                }

            } catch (Exception ex) {
                // An error skips the remaining entries, but key_values and the outer object are
                // still closed below.
                String err = ex.toString();
                Log.e("TorromexSDK",err);
            }


            eventObject.endObject()
                    .endObject();

            // locationClient is set only by the geolocated path; removing the callback here stops
            // further fixes from sending duplicate events.
            if(locationClient != null) {
                try {
                    locationClient.removeLocationUpdates(locationCallback);
                }catch (Exception ee){
                    String err = ee.toString();
                    Log.e("TorromexSDK", err);
                }
            }

        } catch (Exception e) {

            ErrorReporter.reportError(context, e);
            String err = e.toString();
            Log.e("TorromexSDK", err);

        }


        event = eventObject.toString() + ",";

        return event;
    }

    /**
     * Below M there are no runtime permissions, so every permission is reported as granted.
     */
    private int checkPermission(Context context,String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission == null) {
                throw new IllegalArgumentException("permission is null");
            }

            return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        }else{
            return PackageManager.PERMISSION_GRANTED;
        }
    }


}
