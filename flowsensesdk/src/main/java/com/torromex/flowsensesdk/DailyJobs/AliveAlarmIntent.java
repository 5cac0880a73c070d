/*
 * Runs as an IntentService, handling each start intent on a background worker thread. Each run
 * either pings the server with the stored install id and auth token, or asks LocationScheduler to
 * send pending location data. The ping is chosen only when DeviceModel holds a torromex id and
 * Resender.retryFailedCampaign then returns false.
 */
package com.torromex.flowsensesdk.DailyJobs;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.UpdateLastPingTask;
import com.torromex.flowsensesdk.Network.Resender;

public class AliveAlarmIntent extends IntentService {


    public AliveAlarmIntent() {
        super("AliveAlarmIntent");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {


        // Only a device with a torromex id counts as having a profile; without one, this run only
        // sends pending location data.
        boolean profileExist = (DeviceModel.getInstance(getApplicationContext()).getTorromex_id() != null);


        if (profileExist) {
            // A true result from retryFailedCampaign turns profileExist false, so this run sends
            // pending location data instead of pinging.
            profileExist = !Resender.retryFailedCampaign(getApplicationContext());
        }

        // These two values are read on every run, but only the ping branch uses them.
        String install_id = DeviceModel.getInstance(getApplicationContext()).getInstall_id();
        String auth_token = DeviceModel.getInstance(getApplicationContext()).getAuth_token();


        if (profileExist) {
            UpdateLastPingTask task = new UpdateLastPingTask();
            // execute starts an AsyncTask and returns at once, so onHandleIntent can end before
            // the ping finishes.
            task.execute(install_id, auth_token);
        } else {
            LocationScheduler.getInstance(getApplicationContext()).sendPendingData();
        }


    }
}
