package com.torromex.flowsensesdk.DailyJobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torromex.flowsensesdk.LocationService.JobIntent;
import com.torromex.flowsensesdk.SdkLog;

/**
 * JobService started by the periodic job 55555 that AliveManager schedules.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AliveScheduler extends JobService {


    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        SdkLog.log(1, "onStartJob AliveScheduler");

        // The work is handed to AliveIntent under work id 1010, so this job itself can finish at
        // once.
        JobIntent.enqueueWork(getApplicationContext(), AliveIntent.class, 1010, new Intent(getApplicationContext(), AliveIntent.class));
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true; // Answers the question: "Should this job be retried?"
    }
}
