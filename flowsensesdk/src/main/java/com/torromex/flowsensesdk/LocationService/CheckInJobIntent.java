package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.FixedJobIntentService;
import androidx.core.app.JobIntentService;

import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.Helpers.EventJsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.GeofenceStore;
import com.torromex.flowsensesdk.Network.CheckInTask;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Job called when android version >= Lollipop to handle checkin
 * When the device enters a geofence, a job is scheduled to run 30 seconds after
 */

public class CheckInJobIntent extends FixedJobIntentService {

    static void enqueueCheckIn(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, CheckInJobIntent.class, 1010, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        ArrayList<String> geofences = GeofenceStore.getInstance().getGeofences(getApplicationContext());

        if (geofences.isEmpty()) {
            return;
        } else if (geofences.size() > 50) {
            geofences = new ArrayList<String>(geofences.subList(0, 50));
        }

        CoordinateData coordinateData = null;

        try {
            DBManager_Geofence dbm = DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(getApplicationContext()));
            coordinateData = dbm.getGeofencesData(geofences);

        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        if (coordinateData != null) {
            if (!coordinateData.getPoints().isEmpty()) {

                final double[] center = IntersectionFinder.findIntersection(coordinateData.getPoints());

                SdkLogger.log(1, "Should checkin for " + coordinateData.getPoints().size() + " fences with center: " + center[0] + ", " + center[1]);

                long checkInAt = System.currentTimeMillis() - coordinateData.getCount() * 1000;
                Date userEntered = new java.util.Date(checkInAt);
                SimpleDateFormat customDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                customDate.setTimeZone(TimeZone.getDefault());
                String dateUserEnteredWithUTC = "";
                try {
                    dateUserEnteredWithUTC = customDate.format(customDate.parse(customDate.format(userEntered)));
                } catch (Exception ex) {
                    ErrorLogger.logError(getApplicationContext(), ex);

                    Log.e("TorromexSDK", ex.toString());
                }

                DeviceModel deviceModel = DeviceModel.getInstance(getApplicationContext());
                deviceModel.setCheckInTime(checkInAt);

                EventJsonBuilder builder = new EventJsonBuilder();
                final String checkinJSON = builder.buildCheckinJsonWithValues(coordinateData.getNamesByKey(), center[0], center[1], coordinateData.getCount(), dateUserEnteredWithUTC, getApplicationContext());

                // Send check in right away
                new CheckInTask(getApplicationContext(), false).execute(checkinJSON);

                GeofenceStore.getInstance().clear();
            }
        }
    }
}
