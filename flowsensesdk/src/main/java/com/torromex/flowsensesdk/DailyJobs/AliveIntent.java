/*
 * Runs as a JobIntentService, whose onHandleWork runs on a background thread for each enqueued
 * intent. It makes the same choice between pinging and sending pending location data. The ping
 * branch also starts UpdatePushEnabledTask. The ping is chosen only when DeviceModel holds a
 * torromex id and Resender.retryFailedCampaign returns false.
 */
package com.torromex.flowsensesdk.DailyJobs;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.UpdateLastPingTask;
import com.torromex.flowsensesdk.Network.UpdatePushEnabledTask;
import com.torromex.flowsensesdk.Network.Resender;

public class AliveIntent extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {


        boolean profileExist = (DeviceModel.getInstance(getApplicationContext()).getTorromex_id() != null);


        if (profileExist) {
            // The retry is attempted only for devices with a torromex id. Its true result sends
            // this run down the pending-data branch.
            profileExist = !Resender.retryFailedCampaign(getApplicationContext());
        }

        String install_id = DeviceModel.getInstance(getApplicationContext()).getInstall_id();
        String auth_token = DeviceModel.getInstance(getApplicationContext()).getAuth_token();


        if (profileExist) {
            UpdateLastPingTask task = new UpdateLastPingTask();
            // Both tasks use AsyncTask.execute, which queues them on the shared serial executor,
            // so the ping is started before the push-enabled update.
            task.execute(install_id, auth_token);

            // Runs only when a torromex id exists and the retry call returned false.
            UpdatePushEnabledTask enablednetwork = new UpdatePushEnabledTask(getApplicationContext());
            enablednetwork.execute();


        } else {
            // Reached when the torromex id is null or the retry call returned true.
            LocationScheduler.getInstance(getApplicationContext()).sendPendingData();
        }


    }
}
