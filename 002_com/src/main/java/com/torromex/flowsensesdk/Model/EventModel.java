package com.torromex.flowsensesdk.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is the model class for only one event or status
 */
public class EventModel {

    private Context context;
    private int points = 0;

    private static EventModel instance;

    private EventModel(Context context){
        this.context = context;
    }

    public static synchronized EventModel getInstance(Context context){
        if (instance == null){
            // Keeps the application context so the singleton does not hold an Activity.
            instance = new EventModel(context.getApplicationContext());
        }
        return instance;
    }

    public void setSigma(double sigma){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        // Sigma, latitude and longitude are stored as 32-bit floats, which keep about 7
        // significant digits. A latitude of -23.5505199 reads back near -23.55052.
        editor.putFloat("FSEventSigma", (float)sigma);
        editor.apply();
    }

    public double getSigma(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat("FSEventSigma",0);
    }

    public void setOngoing(boolean ongoing){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSEventOngoing",ongoing);
        editor.apply();
    }

    public boolean isOngoing(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("FSEventOngoing",false);
    }

    public void setLong_time(long long_time){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("FSEventLongTime", long_time);
        editor.apply();
    }

    public long getLong_time(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("FSEventLongTime",0);
    }

    public void setStart_datetime(String start_datetime){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FSEventStart", start_datetime);
        editor.apply();
    }

    public String getStart_datetime(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("FSEventStart",null);
    }

    public void setEnd_datetime(String end_datetime){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FSEventEnd", end_datetime);
        editor.apply();
    }

    public String getEnd_datetime(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("FSEventEnd",null);
    }
    /**
     * Gets the duration of the event in seconds
     * @return the duration
     */
    public long getDuration(){
        try{
            // Both stored strings must match this pattern, including a numeric zone offset such as
            // -0300. A missing value (null) or a parse failure ends in the catch and returns -1.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",Locale.US);
            format.setTimeZone(TimeZone.getDefault());
            Date start = format.parse(this.getStart_datetime());
            Date end = format.parse(this.getEnd_datetime());

            long diff = end.getTime() - start.getTime();

            // Integer division truncates: a span of 90,500 ms gives 90 seconds. An end before the
            // start gives a negative value.
            diff /= 1000;

            return diff;
        }catch (Exception e){
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK",e.toString());
            return -1;
        }
    }

    /**
     * Saves the current number of points in the generated event
     * @param points the number of points
     */
    public void setPoints(int points){
        // This field is only a copy. getPoints always reads the stored preference instead.
        this.points = points;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("EventPoints", points);
        editor.apply();
    }

    /**
     * Gets the number of points of the generated event
     * @return the number of points
     */
    public int getPoints(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("EventPoints", 0);
    }

    /**
     * Increases the # of points
     */
    public void increasePoints(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Builds on the stored count rather than the field, so increments carry over into new
        // processes.
        points = prefs.getInt("EventPoints", 0) + 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("EventPoints", points);
        editor.apply();
    }

    public float getAccuracy(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat("FSEventAccuracy", 0);
    }

    public void setAccuracy(float accuracy){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("FSEventAccuracy", accuracy);
        editor.apply();
    }

    public double getLatitude(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat("FSEventLatitude", 0);
    }

    public void setLatitude(double latitude){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("FSEventLatitude", (float)latitude);
        editor.apply();
    }

    public double getLongitude(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat("FSEventLongitude", 0);
    }

    public void setLongitude(double longitude){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("FSEventLongitude", (float)longitude);
        editor.apply();
    }

    /**
     * Only the ongoing flag and the point count are reset. Times, position, accuracy and sigma
     * keep their last values.
     */
    public void reset(){
        this.setOngoing(false);
        this.setPoints(0);
    }
}
