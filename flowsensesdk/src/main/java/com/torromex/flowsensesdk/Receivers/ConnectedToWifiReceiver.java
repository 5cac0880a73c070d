/*
 * Runs on connectivity broadcasts and acts only when the active network is a connected Wi-Fi. It
 * then replays, from the default shared preferences, a check-in whose JSON is kept under
 * FSCheckin, a departure kept under FSFailedDepartureJSON, and whatever Resender holds.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Network.CheckInTask;
import com.torromex.flowsensesdk.Network.Resender;
import com.torromex.flowsensesdk.Network.SendDepartureTask;

/**
 * Once on Wi-Fi, what failed is sent again: the last check-in, the last departure and the other
 * failed requests. The tasks clear their failed flags when they succeed.
 */
public class ConnectedToWifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so the guard below returns.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        // No active network, a disconnected one, or mobile data all return here, so nothing is
        // resent off Wi-Fi.
        if (networkInfo == null || !networkInfo.isConnected() || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }

        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Each resend needs its own flag, so stored JSON without its flag is not sent again.
        if (sp.getBoolean("FSFailedCheckIn", false)) {
            new CheckInTask(appContext, true).execute(sp.getString("FSCheckin", ""));
        }
        if (sp.getBoolean("FSFailedDeparture", false)) {
            new SendDepartureTask(sp.getString("FSFailedDepartureJSON", ""), appContext, true).execute();
        }
        // Resender runs on every Wi-Fi broadcast, whatever the two flags above hold.
        new Resender().resendFailedRequests(appContext, true);
    }
}
