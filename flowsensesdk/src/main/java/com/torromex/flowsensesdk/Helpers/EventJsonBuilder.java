/*
 * Turns SDK state into the JSON bodies sent for check-ins and location events, written with
 * org.json's JSONStringer. Both check-in builders read the os model, partner user id and push
 * token from the shared DeviceModel. buildCheckinJson also reads the current time, the date and
 * the stored check-in time, while buildCheckinJsonWithValues takes position, time and duration
 * from its caller. The class holds no state, so one instance can serve any number of calls.
 */
package com.torromex.flowsensesdk.Helpers;

import android.content.Context;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.EventModel;
import com.torromex.flowsensesdk.Model.LocationData;
import com.torromex.flowsensesdk.SdkLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONStringer;

/**
 * Builds JSON request bodies. Every builder returns an empty string if JSON building throws, e.g.
 * for a null actions map.
 */
public class EventJsonBuilder {
    public EventJsonBuilder(){

    }

    /**
     * Check-in payload built from the shared EventModel, LocationData and DeviceModel state. The
     * duration is derived from the stored check-in time.
     */
    public String buildCheckinJson(HashMap<String, ArrayList<String>> actions, EventModel eventModel, Context context) {
        DeviceModel deviceModel = DeviceModel.getInstance(context);
        LocationData locData = LocationData.getInstance();
        // Read before building, so the duration runs up to this call; the "timestamp" field comes
        // from a separate getDate call further down.
        long now = locData.getLongTime(context);
        long checkin = deviceModel.getCheckInTime();
        SdkLog.log(1, "Checkin: " + checkin);
        // Seconds elapsed since the last check-in, 0 if there was none
        long duration = 0;
        // Without this test a missing check-in, stored as 0, would yield the whole time since 1970
        // in seconds.
        if (checkin != 0) {
            // Both times are in milliseconds. E.g. 1,125,500 - 1,000,000 = 125,500 ms gives 125 s,
            // because integer division drops the remainder.
            long diff = now - checkin;
            duration = diff / 1000;
        }

        // The writer must be driven in order: object(), then key()/value() pairs, then
        // endObject(). A call out of order throws a JSONException, which the catch below turns
        // into an empty result.
        JSONStringer locationStringer = new JSONStringer();
        String result = "";
        try {
            locationStringer.object();
            locationStringer.key("actions");
            locationStringer.object();
            // Each action key becomes a JSON array of its strings inside the "actions" object.
            for (String entry : actions.keySet()) {
                // Keys come out in HashMap order, which is not fixed, so the order of the actions
                // in the body can change between calls.
                locationStringer.key(entry).value(new JSONArray(actions.get(entry)));
            }
            locationStringer.endObject();

            // Closes the outer object. Latitude and longitude are written as JSON numbers here.
            locationStringer.key("lat").value(eventModel.getLatitude()).key("lon").value(eventModel.getLongitude()).key("timestamp").value(locData.getDate(context)).key("os_model").value(deviceModel.getOs_model()).key("partner_user_id").value(deviceModel.getPartner_user_id()).key("push_token").value(deviceModel.getPush_token()).key("duration").value(duration).endObject();
            // Assigned only after every write succeeded, so a throw anywhere above leaves result
            // as the empty string.
            result = locationStringer.toString();
        } catch (Exception e) {
            // Only the exception's text is logged; callers see the failure solely as an empty
            // body.
            Log.e("TorromexSDK", e.toString());
        }
        // Logged even when building failed and the returned body is empty.
        Log.i("TorromexSDK", "Sending Checkin");

        return result;
    }

    /**
     * Same shape as buildCheckinJson, but position, timestamp and duration come from the caller
     * instead of EventModel and LocationData.
     */
    public String buildCheckinJsonWithValues(HashMap<String, ArrayList<String>> actions, double lat, double lon, int checkinDuration, String date, Context context) {
        DeviceModel deviceModel = DeviceModel.getInstance(context);
        JSONStringer locationStringer = new JSONStringer();
        String result = "";
        try {
            locationStringer.object();
            locationStringer.key("actions");
            locationStringer.object();
            // Same actions layout as buildCheckinJson: one JSON array per key, in HashMap order.
            for (String entry : actions.keySet()) {
                locationStringer.key(entry).value(new JSONArray(actions.get(entry)));
            }
            locationStringer.endObject();

            // The caller's int duration is written unchanged, so it must already be in seconds to
            // match what buildCheckinJson sends; the timestamp is the caller's string as given.
            locationStringer.key("lat").value(lat).key("lon").value(lon).key("timestamp").value(date).key("os_model").value(deviceModel.getOs_model()).key("partner_user_id").value(deviceModel.getPartner_user_id()).key("push_token").value(deviceModel.getPush_token()).key("duration").value(checkinDuration).endObject();
            result = locationStringer.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
        Log.i("TorromexSDK", "Sending Checkin");

        return result;
    }

    /**
     * Latitude and longitude are written as strings here, unlike the numeric values in the
     * check-in payloads.
     */
    public String buildEventJson(EventModel eventModel) {
        JSONStringer locationStringer = new JSONStringer();
        String result = "";
        try {
            locationStringer.object();
            // E.g. latitude 40.5 is written as "40.5" in quotes, and the timestamp is the model's
            // end datetime rather than the current time.
            locationStringer.key("lat").value(String.valueOf(eventModel.getLatitude())).key("lon").value(String.valueOf(eventModel.getLongitude())).key("timestamp").value(eventModel.getEnd_datetime()).endObject();
            result = locationStringer.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
        return result;
    }

    /**
     * Writes the three strings as given, with no parsing or range check, so any text passes
     * through as a coordinate.
     */
    public String buildLocationJson(String latitude, String longitude, String timestamp) {
        JSONStringer locationStringer = new JSONStringer();
        String result = "";
        try {
            locationStringer.object();
            // String.valueOf on a null String gives the text "null", not JSON null.
            locationStringer.key("lat").value(String.valueOf(latitude)).key("lon").value(String.valueOf(longitude)).key("timestamp").value(timestamp).endObject();
            result = locationStringer.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
        return result;
    }

}
