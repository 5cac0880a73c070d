package com.torromex.flowsensesdk.DailyJobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;

import com.torromex.flowsensesdk.SdkLogger;

/**
 * Scheduler used for Android >= Lollipop
 * JobService started by the periodic job 55555 that AliveManager schedules.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AliveScheduler extends JobService {


    /**
     * Hands the work to AliveIntent through JobIntentService under job id 1010 and returns false,
     * so the system treats this job as finished at once.
     */
    public boolean onStartJob(JobParameters params) {
        SdkLogger.log(1,"onStartJob AliveScheduler");
        Context context = getApplicationContext();

        Intent intent = new Intent(getApplicationContext(), AliveIntent.class);
        JobIntentService.enqueueWork(context,AliveIntent.class, 1010, intent);
        return false;
    }

    /**
     * Returning true asks the system to reschedule the job when it is stopped before finishing.
     */
    public boolean onStopJob(JobParameters params) {
        return true;
    }

}
