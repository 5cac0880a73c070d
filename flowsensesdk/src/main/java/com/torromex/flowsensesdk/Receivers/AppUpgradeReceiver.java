/*
 * Listens for the broadcast the system sends to this package after an update replaces it, and
 * starts UpdateAppVersionTask with the application context. A broadcast with any other action does
 * nothing.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torromex.flowsensesdk.Network.UpdateAppVersionTask;

/**
 * After the host app is updated, its new version is sent.
 */
public class AppUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            new UpdateAppVersionTask(context.getApplicationContext()).execute();
        }
    }
}
