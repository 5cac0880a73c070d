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
 * This class implements the variables used in events; it keeps track of the sigma, ongoing and long_time
 * that were calculated for the given entry.
 */
public class EventModel
{
    private Context context;
    private static EventModel instance;
    private String startDatetime = null;
    private String endDatetime;
    private float accuracy;
    private boolean ongoing = false;
    private double sigma;
    private int points = 0;


    /**
     * The first caller's context is reduced to the application context and kept for all later
     * calls.
     */
    public static synchronized EventModel getInstance( Context context )
    {
        if( instance == null )
        {
            instance = new EventModel( context.getApplicationContext() );
        }
        return instance;
    }

    private EventModel( Context context )
    {
        this.context = context;
    }

    /**
     * This method sets the current sigma for this entry.
     * @param sigma
     */
    public void setSigma(double sigma)
    {
        this.sigma = sigma;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        // Sigma is narrowed to float, so getSigma returns the float widened back and keeps only
        // about 7 significant digits.
        editor.putFloat("FSEventSigma", (float)sigma);
        editor.apply();
    }

    /**
     * This method returns the stored sigma for this entry.
     */
    public double getSigma()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getFloat("FSEventSigma", 0);
    }

    /**
     * This method stores the ongoing status of the event.
     * @param ongoing
     */
    public void setOngoing(boolean ongoing)
    {
        this.ongoing = ongoing;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("FSEventOngoing", ongoing);
        editor.apply();
    }

    /**
     * This method checks if the current event is ongoing.
     */
    public boolean isOngoing()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getBoolean("FSEventOngoing", false);
    }

    public void setLong_time(long longtime)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("FSEventLongTime", longtime);
        editor.apply();
    }

    public long getLong_time()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getLong("FSEventLongTime",0);
    }

    public void setStart_datetime(String start_datetime)
    {
        this.startDatetime = start_datetime;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FSEventStart", start_datetime);
        editor.apply();
    }

    public String getStart_datetime()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getString("FSEventStart", null);
    }

    public void setEnd_datetime(String end_datetime)
    {
        this.endDatetime = end_datetime;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FSEventEnd", end_datetime);
        editor.apply();
    }

    public String getEnd_datetime()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getString("FSEventEnd", null);
    }

    /**
     * This returns the span in whole seconds, or -1 when either timestamp is missing or
     * unparsable. For example, 10:00:00 and 10:05:30 with the same offset give 330, and 1999 ms
     * truncates to 1.
     */
    public long getDuration()
    {
        long dur = -1;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US );
            // The pattern's Z reads the offset from each string, so strings that carry an offset
            // parse to the same instant whatever the default zone is.
            sdf.setTimeZone( TimeZone.getDefault() );
            Date startDate = sdf.parse( getStart_datetime() );
            Date endDate = sdf.parse( getEnd_datetime() );
            dur = endDate.getTime() - startDate.getTime();
            dur = dur/1000;

        }
        catch (Exception e)
        {
            ErrorLogger.logError(context, e);
            Log.e("TorromexSDK", e.toString());
        }
        return dur;
    }

    public void setPoints(int points)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        this.points = points;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("EventPoints", this.points);
        editor.apply();
    }

    public int getPoints()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getInt("EventPoints", 0);
    }

    public void increasePoints()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        // The count is read back from preferences rather than the field, so increments continue
        // across restarts.
        points = sharedPref.getInt("EventPoints", 0);
        points++;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("EventPoints", points);
        editor.apply();
    }

    public float getAccuracy()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getFloat("FSEventAccuracy", 0);
    }

    public void setAccuracy(float accuracy)
    {
        this.accuracy = accuracy;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("FSEventAccuracy", accuracy);
        editor.apply();
    }

    public double getLatitude()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        // Coordinates are stored as float, so a value like 45.1234567 comes back near 45.12346.
        return sharedPref.getFloat("FSEventLatitude", 0);
    }

    public void setLatitude(double latitude)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("FSEventLatitude", (float)latitude);
        editor.apply();
    }

    public double getLongitude()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        return sharedPref.getFloat("FSEventLongitude", 0);
    }

    public void setLongitude(double longitude)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("FSEventLongitude", (float)longitude);
        editor.apply();
    }

    /**
     * This method resets the on-going status and the points of the current event.
     */
    public void reset()
    {
        // Sigma, timestamps, accuracy and location are left as they are.
        setOngoing(false);
        setPoints(0);
    }
}
