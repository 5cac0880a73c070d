package com.torromex.flowsensesdk.LocationService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.Helpers.EventJsonBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.GeofenceStore;
import com.torromex.flowsensesdk.Network.SendDepartureTask;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.torromex.flowsensesdk.places.GeofenceActions;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {


    private String describeTransition(int geofenceTransition,List<Geofence> triggeringIDs, Context context) {
        ArrayList<String> ids = new ArrayList();

        for(Geofence g : triggeringIDs){
            ids.add(g.getRequestId());
        }

        String status = null;

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            status = "Entering ";

            GeofenceStore.getInstance().addGeofences(ids, context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SdkLogger.log(1, "Android Version is >= Lollipop");

                scheduleJob(context);
            } else {
                scheduleAlarm(context);
            }
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            status = "Exiting ";
            sendDeparture(context, ids);
        }
        return status + TextUtils.join(", ", ids);
    }

    private void sendDeparture(Context context, ArrayList<String> ids) {
        String geofenceID;
        GeofenceActions tracker;

        DeviceModel deviceModel = DeviceModel.getInstance(context.getApplicationContext());
        geofenceID = deviceModel.getGeofenceID();

        if (!deviceModel.isInsideGeofence()) {
            return;
        }

        if (ids.contains(geofenceID)) {
            deviceModel.resetCheckIn();

            try {
                DBHelper_Geofence dbHelper = DBHelper_Geofence.getInstance(context.getApplicationContext());
                DBManager_Geofence dbm = DBManager_Geofence.getInstance(dbHelper);
                CoordinateData coordinate = dbm.getGeofencesData(ids);
                double[] center = IntersectionFinder.findIntersection(coordinate.getPoints());

                java.util.Date now = new java.util.Date(System.currentTimeMillis());
                SimpleDateFormat customDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                customDate.setTimeZone(TimeZone.getDefault());
                String dateUserEnteredWithUTC = customDate.format(customDate.parse(customDate.format(now)));

                EventJsonBuilder builder = new EventJsonBuilder();

                String json = builder.buildLocationJson(String.valueOf(center[0]), String.valueOf(center[1]), dateUserEnteredWithUTC);

                new SendDepartureTask(json, context, false).execute();

                if(deviceModel.getGeofenceID().equals("home")){
                    tracker = new GeofenceActions(context);
                    tracker.exitHome();
                }else if(deviceModel.getGeofenceID().equals("work")){
                    tracker = new GeofenceActions(context);
                    tracker.exitWork();
                }

            } catch (Exception e) {
                ErrorLogger.logError(context, e);

                Log.e("TorromexSDK", "Could not send departure" + e.toString());
                e.printStackTrace();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(1578, new ComponentName(context.getPackageName(), CheckInScheduler.class.getName()));

        jobInfoBuilder.setMinimumLatency(30000);
        jobInfoBuilder.setBackoffCriteria(30000, 0);
        jobInfoBuilder.setPersisted(true);

        jobScheduler.schedule(jobInfoBuilder.build());
        if (jobScheduler.schedule(jobInfoBuilder.build()) <= 0){
            Log.e("TorromexSDK", "Failed to start checkin job scheduler");
        }
    }

    private void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent mAlarmSender = PendingIntent.getService(context, 1578, new Intent(context, CheckInAlarmIntent.class), PendingIntent.FLAG_UPDATE_CURRENT);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 3);

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + 30000, mAlarmSender);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + 30000, mAlarmSender);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SdkLogger.log(1, "Geofence Broadcast");

        String packageName = context.getPackageName();

        if (!packageName.equals(intent.getStringExtra("packageName")))
            return;

        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);

        if (geofenceEvent.hasError()) {
            Log.e("TorromexSDK", "Error at reading geofencing event");

            return;
        }

        int geofenceTransition = geofenceEvent.getGeofenceTransition();

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            SdkLogger.log(1, describeTransition(geofenceTransition, geofenceEvent.getTriggeringGeofences(), context));
        } else {
            Log.e("TorromexSDK", "Transition is not of interest");
        }
    }
}
