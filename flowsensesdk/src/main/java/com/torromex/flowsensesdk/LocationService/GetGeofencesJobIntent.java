package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.FixedJobIntentService;
import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.RemoveGeofences;
import com.torromex.flowsensesdk.Network.Resender;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.SdkLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Job to get/remove geofences from server, at most once a day
 *
 */

public class GetGeofencesJobIntent extends FixedJobIntentService {
    static void enqueueUpdate(Context context) {
        Intent intent = new Intent(context, GetGeofencesJobIntent.class);

        JobIntentService.enqueueWork(context, GetGeofencesJobIntent.class, 1001, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = pref.edit();

            long insertTimestamp = pref.getLong("FSLastModifiedInsert", 0);
            long deleteTimestamp = pref.getLong("FSLastModifiedDelete", 0);

            SimpleDateFormat dateParts = new SimpleDateFormat("yyyy-MM-dd");
            Date now = new Date();

            Date lastInsertDate = new Date(insertTimestamp);
            Date lastDeleteDate = new Date(deleteTimestamp);
            String nowDay = dateParts.format(now);
            String lastInsertDay = dateParts.format(lastInsertDate);
            String lastDeleteDay = dateParts.format(lastDeleteDate);

            if (nowDay.equals(lastInsertDay) && nowDay.equals(lastDeleteDay)) {
                return;
            }

            DeviceModel deviceModel = DeviceModel.getInstance(getApplicationContext());

            if (deviceModel.getTorromex_id() == null) {
                return;
            }

            long mustUpdateAt = pref.getLong("FSMustUpdateAt", 0);

            if (mustUpdateAt == 0) {
                SdkLogger.log(1,"Setting mustUpdateAt");
                mustUpdateAt = new Date().getTime() + (int) (Math.random() * 14400001);

                edit.putLong("FSMustUpdateAt", mustUpdateAt);
                edit.apply();

                SimpleDateFormat customDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                SdkLogger.log(1,"Must update Geofences at: " + customDate.format(new Date(mustUpdateAt)));
            }

            if (now.getTime() >= mustUpdateAt) {
                SdkLogger.log(1,"Should update geofences, check Internet conn");

                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

                if (networkInfo != null && (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                    SdkLogger.log(1,"Connected to Internet, update data");

                    if (!nowDay.equals(lastInsertDay)) {
                        new UpdateGeofences(getApplicationContext()).execute();
                    }

                    if (!nowDay.equals(lastDeleteDay)) {
                        new RemoveGeofences(getApplicationContext()).execute();
                    }

                    new Resender().resendFailedRequests(getApplicationContext(), true);

                    edit.putLong("FSMustUpdateAt", 0);
                    edit.apply();
                }
            }
        } catch (Exception ex) {
            Log.e("TorromexSDK", ex.toString());
        }
    }
}
