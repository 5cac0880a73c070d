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

/**
 * Class containing the current location data for the device.
 */
public class LocationData implements Serializable {
    private static LocationData instance; // The current instance of the class
    private String latitude; // The current latitude value
    private String longitude; // The current longitude value
    private String timeText;
    private String dateText;
    private int points = 0; // Current number of before points
    private float heading = 0;
    private float altitude = 0;
    private float speed;

    
    public static synchronized LocationData getInstance()
    {
        if(instance == null)
        {
            instance = new LocationData();
        }
        return instance;
    }

    /**
     * This method returns the stored latitude (or "0.0" if none was stored).
     * @param context
     */
    public String getLatitude(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        // Coordinates are kept as strings, and "0.0" means nothing has been stored yet.
        return sharedPref.getString("FSLocationLat","0.0");
    }

    /**
     * This method sets the latitude to be used.
     * @param latitude
     */
    public void setLatitude(String latitude, Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FSLocationLat", latitude);
        editor.apply();
        this.latitude = latitude;
    }

    /**
     * This method returns the stored longitude (or "0.0" if none was stored).
     * @param context
     */
    public String getLongitude(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getString("FSLocationLon", "0.0");
    }

    /**
     * This method sets the longitude to be used.
     * @param longitude
     * @param context
     */
    public void setLongitude(String longitude, Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FSLocationLon", longitude);
        editor.apply();
        this.longitude = longitude;
    }

    /**
     * This method returns the stored date time.
     * This date time is formatted as yyyy-MM-dd HH:mm:ss Z.
     * @param context
     */
    public String getDate(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getString("FSLocationDate","1970-01-01 00:00:00 Z");
    }

    /**
     * This method sets the date time to be used.
     * @param date_time in milliseconds
     * @param context
     */
    public void setDate(Long date_time, Context context)
    {
        // No locale is given, so the digits and offset follow the device default locale and zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        sdf.setTimeZone( TimeZone.getDefault() );
        String toSave = "";
        try
        {
            // If formatting fails, including for a null date_time, an empty string is stored over
            // the previous value.
            toSave = sdf.format( sdf.parse(sdf.format(date_time)) );
        }
        catch (Exception e)
        {
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", e.toString());
        }
        dateText = toSave;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FSLocationDate", toSave);
        editor.apply();
    }

    /**
     * This method sets the time to be used.
     * @param date_time
     */
    public void setTime(Long date_time)
    {
        // date_time must not be null, because this format call is not guarded. The time uses the
        // default zone.
        SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss", Locale.US);
        timeText = sdf.format( date_time );
    }

    /**
     * This method returns a String representation of the GPS point.
     * The printed string has the format [latitude / longitude], both in degrees.
     */
    @Override
    public String toString()
    {
        // This uses the in-memory fields, which stay null in a new process until the setters run,
        // even when values are stored.
        return latitude + "\u00ba / " + longitude + "\u00ba";
    }

    /**
     * This method returns the stored long time.
     * @param context
     */
    public long getLongTime(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getLong("FSLocationLongTime",0);
    }

    /**
     * This method sets the long time to be used.
     * @param longTime
     * @param context
     */
    public void setLongTime(long longTime, Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("FSLocationLongTime", longTime);
        editor.apply();
    }

    /**
     * This method sets the number of points that were saved before.
     * @param points
     */
    public void setPoints( int points )
    {
        this.points = points;
    }

    /**
     * This method return the speed (or 0 if not set)
     */
    public float getSpeed()
    {
        return speed; //can return 0 in case speed not set yet
    }

    /**
     * This method sets the speed.
     * @param speed
     */
    public void setSpeed(float speed)
    {
        this.speed = speed;
    }
}
