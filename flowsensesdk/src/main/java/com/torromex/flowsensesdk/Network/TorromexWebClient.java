/*
 * Each public method builds a path under the API base and calls request, which opens one
 * HttpURLConnection per call, sends a Token authorization header and returns the raw body. The
 * geofence methods also pass the body through parseAnswer, which keeps a Gson map only when its
 * "code" is "200" or "201". Every connection is disconnected after its call. Apart from the two
 * timestamps read from default SharedPreferences, no state is kept between calls.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The SDK's HTTP client for the Torromex API. Every call blocks, so it must run off the main thread
 * (the callers use it from doInBackground). The base URL is the system property
 * "torromex.api.url". Each call returns the answer body, or null when the request fails.
 */
public class TorromexWebClient {

    /**
     * Used for both the connect and the read timeout, so a stalled call fails after 30 seconds at
     * either stage.
     */
    private static final int TIMEOUT_MS = 30000;

    public TorromexWebClient() {
    }

    /**
     * Registers a device: POST devices.
     */
    public String postDeviceData(String json, String authToken) {
        return request("POST", "devices", json, authToken);
    }

    /**
     * Updates the device's fields: PUT devices/{installId}. An empty body is sent as {}.
     */
    public String updateDeviceData(String json, String installId, String authToken) {
        return request("PUT", "devices/" + installId, json, authToken);
    }

    /**
     * Sends a check-in: POST devices/{installId}/arrivals.
     */
    public String postArrival(String json, String installId, String authToken) {
        return request("POST", "devices/" + installId + "/arrivals", json, authToken);
    }

    /**
     * Sends a check-out: POST devices/{installId}/departures.
     */
    public String postDeparture(String json, String installId, String authToken) {
        return request("POST", "devices/" + installId + "/departures", json, authToken);
    }

    /**
     * Fetches the geofences around lat/lon changed since the stored "FSLastModifiedInsert". The map
     * holds the answer's fields as Gson reads them ("fences" a list of maps), plus the
     * "update_interval" value as a Long under "updateInterval". Null when the request fails or the
     * answer's code is not 200/201.
     */
    public Map<String, Object> getGeofences(String installId, String authToken, String lat, String lon, Context context) {
        // 0 when the key was never stored; e.g. lat "40.1", lon "-3.7" and no stored time give
        // devices/{id}/geofences?lat=40.1&lon=-3.7&since=0.
        long since = PreferenceManager.getDefaultSharedPreferences(context).getLong("FSLastModifiedInsert", 0);
        String path = "devices/" + installId + "/geofences?lat=" + lat + "&lon=" + lon + "&since=" + since;
        Map<String, Object> answer = parseAnswer(request("GET", path, null, authToken));
        // Gson reads every JSON number as a Double, so the interval is also copied as a Long; e.g.
        // 3600 parsed as 3600.0 is stored as 3600L.
        if (answer != null && answer.get("update_interval") instanceof Number) {
            answer.put("updateInterval", ((Number) answer.get("update_interval")).longValue());
        }
        return answer;
    }

    /**
     * Fetches the geofences deleted since the stored "FSLastModifiedDelete": the answer's "deleted"
     * list, whose elements are maps with a String "id". Null when the request fails.
     */
    public List<Object> getDeletedGeofences(String installId, String authToken, Context context) {
        long since = PreferenceManager.getDefaultSharedPreferences(context).getLong("FSLastModifiedDelete", 0);
        Map<String, Object> answer = parseAnswer(request("GET", "devices/" + installId + "/geofences/deleted?since=" + since, null, authToken));
        // A missing or non-array "deleted" field gives null, the same as a failed request.
        if (answer == null || !(answer.get("deleted") instanceof List))
            return null;
        // Unchecked cast: the elements are whatever Gson produced, maps for JSON objects.
        return (List<Object>) answer.get("deleted");
    }

    /**
     * Tells the server the device is alive: PUT devices/{installId}/ping.
     */
    public String getLastPing(String installId, String authToken) {
        return request("PUT", "devices/" + installId + "/ping", null, authToken);
    }

    /**
     * Fetches the in-app messages changed since the given time (ms).
     */
    public String getInAppMessages(String installId, long since, String authToken) {
        // since is passed as given, in ms, with no stored default, unlike the geofence calls.
        return request("GET", "devices/" + installId + "/inapp_messages?since=" + since, null, authToken);
    }

    /**
     * Asks whether the device is inside a message's segmentation; the answer carries "result".
     */
    public String checkSegmentations(String json, String installId, String authToken) {
        return request("POST", "devices/" + installId + "/segmentations", json, authToken);
    }

    /**
     * Sends one request and returns the answer body, also for error statuses that come with one, so
     * that callers can read its "code". A body is sent for POST and PUT; null or "" is sent as {}.
     * Null comes back when the request fails or no body can be read, as for a 401 to a POST or PUT,
     * whose fixed-length streaming mode gives no error stream.
     */
    private String request(String method, String path, String json, String authToken) {
        HttpURLConnection connection = null;
        try {
            // Read on every call, so a property set after startup takes effect on the next
            // request.
            String base = System.getProperty("torromex.api.url", "YOUR_TORROMEX_API_URL");
            // E.g. a base ending in "api" becomes "api/", so the path joins with one slash.
            if (!base.endsWith("/"))
                base = base + "/";
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            // E.g. token "abc" gives the header "Token abc"; a null token is sent as "Token null".
            connection.setRequestProperty("Authorization", "Token " + authToken);
            connection.setRequestProperty("Accept", "application/json");

            // GET sends no body even when json is given; only POST and PUT write one.
            if (method.equals("POST") || method.equals("PUT")) {
                if (json == null || json.isEmpty())
                    json = "{}";
                byte[] body = json.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Content-Length is the UTF-8 byte count, not the character count; e.g. "é" counts
                // as 2 bytes.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            // The request completes here; the body was written before, and only now is the status
            // read.
            int status = connection.getResponseCode();
            // Statuses from 400 up are read from the error stream, since getInputStream throws for
            // them.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                return null;
            return readAll(in);
        } catch (IOException e) {
            // Network errors, timeouts and unknown hosts end here; the path is logged with its
            // query, and the caller gets null.
            Log.e("TorromexSDK", method + " " + path + " failed: " + e.toString());
            return null;
        } finally {
            // Runs on every path, including after a body was read, so no connection outlives the
            // call.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Parses an answer into a map; null when there is none, it can't be parsed, or its code is
     * not "200"/"201".
     */
    private Map<String, Object> parseAnswer(String body) {
        if (body == null)
            return null;
        try {
            // Map.class yields a map with String keys; a body holding a JSON array or a bare value
            // throws and is caught below.
            Map<String, Object> answer = new Gson().fromJson(body, Map.class);
            // The code must be the string "200" or "201"; a numeric code 200 would be read as a
            // Double and fail this test.
            if (answer != null && ("200".equals(answer.get("code")) || "201".equals(answer.get("code"))))
                return answer;
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not parse answer: " + body);
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decodes the whole body as UTF-8 at once, so multi-byte characters split across chunks
        // stay intact.
        return bytes.toString("UTF-8");
    }
}
