/*
 * Keeps the last known location in the app's default SharedPreferences under fixed keys: latitude,
 * longitude, a formatted date string and a raw timestamp. A lazily created shared instance is
 * handed out by getInstance. Each getter reads straight from preferences with a default, so values
 * outlive the object and the process. The latitude and longitude setters also copy into in-memory
 * fields, which only toString reads. Accuracy lives only in memory.
 */
package com.torromex.flowsensesdk.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class LocationStore implements Serializable {
    private String latitude;
    private String longitude;
    private static LocationStore instance;

    /**
     * Synchronized so two threads calling at once cannot each create their own instance.
     */
    public static synchronized LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }

        return instance;
    }

    public LocationStore() {
    }

    public String getLatitude(Context ctx) {
        // Returns "0.0" when no latitude was ever stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("FSLocationLat", "0.0");
    }
    public void setLatitude(String latitude, Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // apply() writes to disk asynchronously; later getString calls in this process already see
        // the new value.
        editor.putString("FSLocationLat", latitude);        editor.apply();
        this.latitude = latitude;
    }
    public String getLongitude(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("FSLocationLon", "0.0");
    }
    public void setLongitude(String longitude, Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("FSLocationLon", longitude);        editor.apply();
        this.longitude = longitude;
    }

    public String getDate(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("FSLocationDate", "1970-01-01 00:00:00 Z");
    }
    /**
     * The stored date uses the "yyyy-MM-dd HH:mm:ss Z" pattern in the device's default time zone,
     * with timeStamp read as epoch milliseconds.
     */
    public void setDate(Long timeStamp, Context ctx) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        format.setTimeZone(TimeZone.getDefault());

        String formattedDate = "";
        try {
            // Formats, parses back and formats again, ending with the same pattern. If anything
            // throws, including a null timeStamp, the error is logged and an empty string is
            // stored.
            formattedDate = format.format(format.parse(format.format(timeStamp)));
        } catch (Exception e) {
            ErrorLogger.logError(ctx, e);
            Log.e("TorromexSDK", e.toString());
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("FSLocationDate", formattedDate);        editor.apply();    }

    /**
     * Not persisted, so it resets to 0 for any new instance or process.
     */
    private float accuracy;
    public void setAccuracy(float acc) { accuracy = acc; }
    public void setPrecision(int prec) {

    }
    public float getAccuracy() { return accuracy; }

    public void formatTime(Long unix) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.format(unix);
    }

    @Override
    public String toString() {
        // Reads the in-memory fields, so both show "null" until the setters ran on this same
        // instance.
        return latitude + "º / " + longitude + "º";
    }



    /**
     * Returns 0 when no timestamp was stored.
     */
    public long getTimestamp(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("FSLocationLongTime", 0);
    }
    public void setTimestamp(long time, Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putLong("FSLocationLongTime", time);        editor.apply();
    }
}
