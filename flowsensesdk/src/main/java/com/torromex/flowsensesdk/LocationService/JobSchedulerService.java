/*
 * JobService whose onStartJob queues the location work and the geofence update, then has
 * LocationScheduler schedule the following run.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torromex.flowsensesdk.SdkLogger;

/**
 * The periodic location job 53454 of LocationScheduler: one location request and the daily
 * geofence check. The job has no period, so the next one is scheduled here.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        SdkLogger.log(1, "Location job");

        JobIntent.enqueueJobIntent(getApplicationContext(), new Intent(getApplicationContext(), JobIntent.class));
        GetGeofencesJobIntent.enqueueUpdate(getApplicationContext());

        LocationScheduler.getInstance(getApplicationContext()).start();

        // False tells the system the job is done when this returns; the queued work runs in its
        // own services.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to retry a stopped job; the next run comes from the start()
        // call in onStartJob.
        return false;
    }
}
