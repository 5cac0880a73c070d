/*
 * On the boot-completed broadcast, restarts the SDK's background work in two steps: constructing
 * StartMonitoringLocation starts the location request, then AliveManager schedules the daily alive
 * job.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torromex.flowsensesdk.DailyJobs.AliveManager;
import com.torromex.flowsensesdk.StartMonitoringLocation;

/**
 * Alarms don't survive a reboot, so the location request (under StartMonitoringLocation's
 * permission rules) and the daily alive job are started again.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The new object is not kept, because its constructor does the work, and the
            // application context is what it holds.
            new StartMonitoringLocation(context.getApplicationContext());
            AliveManager.start(context.getApplicationContext());
        }
    }
}
