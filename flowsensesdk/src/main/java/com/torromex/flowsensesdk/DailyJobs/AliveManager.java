package com.torromex.flowsensesdk.DailyJobs;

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

import com.torromex.flowsensesdk.SdkLogger;

import java.util.Calendar;
import java.util.List;

/**
 * Manager Class used to start and stop the alive daily scheduler
 * Starts and stops the daily alive check. Lollipop and later use a JobScheduler job; older
 * versions use an inexact repeating alarm. Both use 55555 as job id and alarm request code.
 */
public class AliveManager {

    /**
     * One day in milliseconds, used both as the alarm repeat interval and as the job period.
     */
    private static long repeatIntervalMillis = AlarmManager.INTERVAL_DAY;

    /**
     *
     * Start the alive scheduler, using a job on Lollipop and newer and an alarm before
     *
     * @param context Application context
     */
    public static void start(Context context) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            SdkLogger.log(1, "Android Version is >= Lollipop");
            scheduleJob(context);
        }else{
            startAlarm(context);
        }
    }

    /**
     *
     * Start the alive scheduler for Android <= Kitkat
     *
     * @param context Application context
     */
    private static void  startAlarm(Context context) {
        // FLAG_NO_CREATE returns null when no PendingIntent with request code 55555 and this
        // Intent exists, so alarmRunning is true exactly when a new alarm must be set.
        boolean alarmRunning = (PendingIntent.getService(context.getApplicationContext(), 55555,
                new Intent(context.getApplicationContext(), AliveAlarmIntent.class), PendingIntent.FLAG_NO_CREATE) == null);
        if(alarmRunning) {
            AlarmManager alarmMgr = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context.getApplicationContext(), AliveAlarmIntent.class);
            // Request code 55555 and the AliveAlarmIntent Intent must match those in cancelAlarm,
            // or cancel will not find this PendingIntent.
            PendingIntent alarmIntent = PendingIntent.getService(context.getApplicationContext(), 55555, intent, 0);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The first run is about 3 seconds from now; the inexact repeat lets the system shift
            // later runs.
            calendar.add(Calendar.SECOND, 3);

            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    repeatIntervalMillis, alarmIntent);

            Log.i("TorromexSDK","Starting Alive Detection");
        } else {
            Log.i("TorromexSDK","Alive Detection already running");
        }

    }

    /**
     *
     * @param context Application context
     */
    private static void cancelAlarm(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AliveAlarmIntent.class);
        // FLAG_UPDATE_CURRENT creates the PendingIntent when none exists, so cancelling works even
        // if no alarm was set.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 55555, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE check in startAlarm see
        // none, so a later start sets a new alarm.
        pendingIntent.cancel();
        Log.i("TorromexSDK","Alive Detection was canceled");
    }

    /**
     *
     * Stop the alive scheduler
     *
     * @param context Application context
     */
    public static void stop(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            cancelJob(context);
        }
        // Runs on every API level, not only below Lollipop.
        cancelAlarm(context);
    }

    /**
     *
     * Start the alive scheduler for Android >= Lollipop
     *
     * @param context Application context
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleJob(Context context) {

        Log.v("TorromexSDK","Starting Alive Detection");
        try {

            JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 55555 is searched among pending jobs so repeated start calls do not replace a
            // job already scheduled.
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            boolean jobRunning = false;
            for (JobInfo job : jobs) {
                if (job.getId() == 55555) {
                    jobRunning = true;
                }
            }

            if (!jobRunning) {

                JobInfo.Builder builder = new JobInfo.Builder(55555,
                        new ComponentName(context.getApplicationContext().getPackageName(),
                                AliveScheduler.class.getName()));
                // The flex argument needs API 24; with it the job runs within the last hour of
                // each day-long period.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setPeriodic(repeatIntervalMillis, AlarmManager.INTERVAL_HOUR  );
                }else{
                    builder.setPeriodic(repeatIntervalMillis);
                }
                // The job runs only while some network is connected.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // Retries after a failed run wait 30 s, 60 s, 90 s and so on, growing linearly.
                builder.setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR);
                // A persisted job survives reboots; scheduling it needs the RECEIVE_BOOT_COMPLETED
                // permission, and a failure throws into the catch below.
                builder.setPersisted(true);

                jobScheduler.schedule(builder.build());

                // schedule returns RESULT_FAILURE, which is 0, when the job cannot be scheduled.
                if (jobScheduler.schedule(builder.build()) <= 0) {
                    Log.v("TorromexSDK","Failed to start alive detection");
                }

            }


        } catch(Exception e) {
            // Errors are only logged; start is not retried.
            Log.e("TorromexSDK", "Unable to start alive scheduler" + e.getMessage());
        }

    }

    /**
     *
     * @param context Application context
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void cancelJob(Context context) {

        try {
            JobScheduler jobScheduler =  (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // Uses the same id 55555 as scheduleJob; has no effect when no such job is pending.
            jobScheduler.cancel(55555);

            Log.v("TorromexSDK","Alive Scheduler was canceled");

        } catch(Exception e) {
            Log.e("TorromexSDK", "Unable to stop alive scheduler" + e.getMessage());
        }

    }

}
