package com.torromex.flowsensesdk.LocationService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CheckInScheduler extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(getApplicationContext(), CheckInJobIntent.class);

        CheckInJobIntent.enqueueCheckIn(getApplicationContext(), intent);

        Log.i("TorromexSDK", "Send Check In service");

        // The check-in runs as CheckInJobIntent's own work, so this job is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
