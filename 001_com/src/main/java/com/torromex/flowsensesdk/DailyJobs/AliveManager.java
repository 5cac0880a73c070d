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

import com.torromex.flowsensesdk.SdkLog;

import java.util.Calendar;
import java.util.List;

/**
 * Starts and stops the daily alive check. Lollipop and later use a JobScheduler job; older
 * versions use an inexact repeating alarm. Both use 55555 as job id and alarm request code.
 */
public class AliveManager {

    /**
     * One day in milliseconds (86,400,000), the period for both the alarm and the job.
     */
    private static long intervalMillis = AlarmManager.INTERVAL_DAY;


    public static void start(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SdkLog.log(1, "Android Version is >= Lollipop");
            scheduleJob(context);
        } else {
            startAlarm(context);
        }

    }

    private static void startAlarm(Context context) {


        Intent alarmIntent = new Intent(context.getApplicationContext(), AliveAlarmIntent.class);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an alarm that is
        // already set is not rescheduled.
        boolean alarmNotRunning = (PendingIntent.getService(context.getApplicationContext(), 55555, alarmIntent, PendingIntent.FLAG_NO_CREATE) == null);
        if (alarmNotRunning) {
            AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);


            alarmIntent = new Intent(context.getApplicationContext(), AliveAlarmIntent.class);
            // The request code and intent must match the check above and cancelAlarm, or the
            // lookup and cancel would miss this alarm.
            PendingIntent alarmPendingIntent = PendingIntent.getService(context.getApplicationContext(), 55555, alarmIntent, 0);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The first run is about 3 seconds from now, then roughly daily. The inexact alarm may
            // be shifted or batched by the system.
            calendar.add(Calendar.SECOND, 3);//Start after 3 seconds

            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalMillis, alarmPendingIntent);

            Log.i("TorromexSDK", "Starting Alive Detection");
        } else {
            Log.i("TorromexSDK", "Alive Detection already running");
        }
    }


    private static void cancelAlarm(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AliveAlarmIntent.class);
        // The same request code and component as startAlarm let this match the scheduled
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 55555, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null, so
        // start can schedule again.
        pendingIntent.cancel();

        Log.i("TorromexSDK", "Alive Detection was canceled");

    }

    public static void stop(Context context) {
        // The alarm is cancelled on every version; the job only where JobScheduler exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cancelJob(context);

        cancelAlarm(context);

    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleJob(Context context) {

        Log.v("TorromexSDK", "Starting Alive Detection");
        try {
            JobScheduler mJobScheduler;
            boolean jobNotFound = true;

            mJobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // Scanning for 55555 keeps start idempotent, since scheduling again would replace the
            // job and restart its period.
            List<JobInfo> pendingJobs = mJobScheduler.getAllPendingJobs();
            for (JobInfo pendingJob : pendingJobs) {
                int jobId = pendingJob.getId();
                if (jobId == 55555) {
                    jobNotFound = false;
                }
            }


            if (jobNotFound) {
                JobInfo.Builder mJobBuilder;

                mJobBuilder = new JobInfo.Builder(
                        55555,
                        new ComponentName(context.getApplicationContext().getPackageName(),
                                AliveScheduler.class.getName()));


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From N on, a one-hour flex lets the job run anywhere within the last hour of
                    // each day-long period.
                    mJobBuilder.setPeriodic(intervalMillis, AlarmManager.INTERVAL_HOUR);
                } else {
                    mJobBuilder.setPeriodic(intervalMillis);
                }


                mJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

                // Retries after a failed run wait 30 s, 60 s, 90 s and so on, growing linearly.
                mJobBuilder.setBackoffCriteria(30 * 1000L, JobInfo.BACKOFF_POLICY_LINEAR);


                // A persisted job survives reboot. It needs the RECEIVE_BOOT_COMPLETED permission,
                // or scheduling throws and only the catch below logs it.
                mJobBuilder.setPersisted(true);

                mJobScheduler.schedule(mJobBuilder.build());
                int resultCode = mJobScheduler.schedule(mJobBuilder.build());
                if (resultCode <= 0) {
                    Log.v("TorromexSDK", "Failed to start alive detection");

                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the alive check then stays off until start is called
            // again.
            Log.e("TorromexSDK", "Unable to start alive scheduler" + e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void cancelJob(Context context) {
        try {
            JobScheduler mJobScheduler;
            mJobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancelling an id with no pending job has no effect.
            mJobScheduler.cancel(55555);
            Log.v("TorromexSDK", "Alive Scheduler was canceled");

        } catch (Exception e) {
            Log.e("TorromexSDK", "Unable to stop alive scheduler" + e.getMessage());
        }
    }


}
