package com.torromex.flowsensesdk.LocationService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.torromex.flowsensesdk.DailyJobs.AliveManager;
import com.torromex.flowsensesdk.Network.DeviceRegistrationTask;
import com.torromex.flowsensesdk.SdkLogger;

import java.util.Calendar;

/**
 * Starts and ends the periodic location request using a JobScheduler or an AlarmManager
 */
public class LocationScheduler {
    /**
     * Stored as the application context by getInstance, so the singleton does not hold an
     * Activity.
     */
    private Context context;
    /**
     * Shared by the job latency, the job backoff and the alarm interval: 60,000 ms, one minute.
     */
    public static long periodMillis = 1000L * 60L;
    
    /**
     * The singleton instance of this class
     */
    private static LocationScheduler instance = null;
    private static final String TAG = "TorromexSDK";


    public LocationScheduler(Context context){
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob()
    {
        Log.i(TAG, "Starting scheduler");
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 53454 must match the id cancelled in cancelJob, or stop leaves this job in place.
        JobInfo.Builder builder = new JobInfo.Builder(53454,
                new ComponentName(context.getPackageName(),
                        JobSchedulerService.class.getName()));
        // Only a minimum delay is set, with no periodic interval, so each scheduled job runs once,
        // no sooner than periodMillis after scheduling.
        builder.setMinimumLatency(periodMillis);
        // Backoff policy 0 is JobInfo.BACKOFF_POLICY_LINEAR, so each retry waits a further
        // periodMillis.
        builder.setBackoffCriteria(periodMillis, 0);
        // Persisting across reboots needs the RECEIVE_BOOT_COMPLETED permission; without it
        // schedule throws and the catch below logs the failure.
        builder.setPersisted(true);

        JobInfo jobInfo = builder.build();
        try {
            jobScheduler.schedule(jobInfo);
            int jobId = jobScheduler.schedule(builder.build());
            // schedule returns JobScheduler.RESULT_SUCCESS (1) or RESULT_FAILURE (0).
            if (jobId <= 0) {
                Log.e(TAG,"Failed to start Periodic Location Request");
            }

        }catch (Exception e){
            Log.e(TAG,"Failed to run JobScheduler");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void cancelJob()
    {
        try{
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            js.cancel(53454); //Same as the one on builder
            Log.i(TAG,"Periodic Request was canceled");
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"Could not stop periodic request");
        }
    }


    /**
     * Create PendingIntent for checking if alarm is already running
     * Create pending intent and AlarmManager (this is used to get a new Request)
     * Get start and interval time and start the alarm
     */
    private void startAlarm(){
        // With FLAG_NO_CREATE, getService returns null when no PendingIntent with request code
        // 53453 exists. A new alarm is set only in that case.
        boolean isRunning = (PendingIntent.getService(context, 53453,
                new Intent(context, LocationIntent.class),
                PendingIntent.FLAG_NO_CREATE) == null);
        if (isRunning){
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, LocationIntent.class);
            // Request code 53453 and this Intent must match those in cancelAlarm, or the alarm
            // cannot be cancelled.
            PendingIntent pendingIntent = PendingIntent.getService(context, 53453, intent, 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The first trigger is about three seconds from now. After that it repeats every
            // periodMillis, inexactly, and wakes the device.
            calendar.add(Calendar.SECOND, 3);
            mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), periodMillis, pendingIntent);
            Log.i(TAG, "Starting new Alarm");
        }else{
            Log.i(TAG, "Alarm is already running");
        }
    }

    /**
     * Makes sure that the PendingIntent is the same as the one we created before
     * Create AlarmManager and stop it (this is going to get the old request and cancel it
     * so new Location Requests won't be launched again)
     */
    private void cancelAlarm(){
        Intent intent = new Intent(context, LocationIntent.class);
        // FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, so sender is never null
        // here.
        PendingIntent sender = PendingIntent.getService(
                context, 53453, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.
                getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();
        Log.i(TAG,"Alarm was canceled");
    }

    /**
     * Singleton instance
     * @param context from which this is requested
     * @return the single instance of this class
     */
    public static synchronized LocationScheduler getInstance(Context context){
        if (instance == null){
            // The first caller's context decides the application context used for the whole
            // process.
            instance = new LocationScheduler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts the periodic location request
     */
    public void start(){
        SdkLogger.log(1,"Checking Android version before starting periodic request");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SdkLogger.log(1, "Android Version is >= Lollipop");
            scheduleJob();
        }else{
            startAlarm();
        }

        AliveManager.start(context);

    }

    /**
     * Stops the periodic location request
     */
    public void stop(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob();
        }
        // The alarm is cancelled on every version, so an alarm set earlier through startAlarm is
        // also removed on Lollipop and later.
        cancelAlarm();
    }

    /**
     * Runs the network task with the default settings
     */
    public void sendPendingData() {
        new DeviceRegistrationTask(context).execute();
    }
    
    /**
     * Runs the network task for the given geofence id and flag
     */
    public void sendData(String geofenceId, boolean personaConfirmed){
        new DeviceRegistrationTask(context,geofenceId,personaConfirmed).execute();
    }
}
