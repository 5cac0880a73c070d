/*
 * Tracks whether the app is in the foreground by counting started activities, and runs session
 * work when that count changes. MonitorAppUsage forwards each activity start and stop here. Going
 * from zero to one starts a session: a new id, database cleanup, a foreground event, message and
 * geofence requests and a location fix. Returning to zero reports the session length.
 */
package com.torromex.flowsensesdk.AppUsage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.InAppMessages.TorromexAskInappMessages;
import com.torromex.flowsensesdk.InAppMessages.Storage.DBManager;
import com.torromex.flowsensesdk.InAppMessages.Storage.InAppDatabaseHelper;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.geofence.GeofenceScheduler;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

public class AppUsage {
    private static AppUsage instance = null;
    private static DeviceModel deviceModel = null;


    /**
     * The first call fixes the DeviceModel from the context it is given; later calls ignore their
     * context.
     */
    public synchronized static AppUsage getInstance(Context context) {
        if (instance == null) {
            instance = new AppUsage();
            deviceModel = DeviceModel.getInstance(context);
        }

        return instance;
    }

    private Long sessionStartTime = null;

    public Long getSessionStartTime() {
        return sessionStartTime;
    }

    private int activityReferences = 0;


    public int getActivityReferences() {
        return activityReferences;
    }

    /**
     * Set only in onActivityStopped, so a start that follows a stop during a configuration change
     * such as rotation still sees it true and does not open a new session.
     */
    private boolean changingConfigurations = false;

    public void onActivityStarted(final Context context) {
        SdkLogger.log(1,"onActivityStarted");
        activityReferences = activityReferences + 1;

        // Example: the first activity starts, the count goes from 0 to 1 and a session begins; a
        // second activity starting makes it 2 and only logs.
        if (activityReferences == 1 && !changingConfigurations) {
            // App enters foreground
            SdkLogger.log(1, "onActivityStarted if");
            Calendar cal = Calendar.getInstance();
            sessionStartTime = cal.getTime().getTime();

            SharedPrefs.saveStringNow("fsSessionId", UUID.randomUUID().toString(), context);

            InAppDatabaseHelper dbHelper = InAppDatabaseHelper.getInstance(context);
            DBManager dbManager = DBManager.getInstance(dbHelper);
            dbManager.deleteStaleInApps();
            dbManager.deleteOldHistory();

            // Unregistered devices still get a session start time, a session id and the database
            // cleanup, but skip events, messages, geofences and location.
            if (!deviceModel.isDeviceRegistered())
                return;

            if (deviceModel.isAllowedToMonitorActivity()) {
                // The usage count is read before increaseAppUsage below, so the event carries the
                // value as it stood before this session.
                new InAppEvent().SaveAndSendEvent(context.getApplicationContext(), "fsAppForegrounded", new HashMap<String, Object>() {{
                    put("times", deviceModel.getAppUsage(context.getApplicationContext()));
                }});

                deviceModel.increaseAppUsage(context.getApplicationContext());
            }


            TorromexAskInappMessages.askForNewInappMessages(context);


            GeofenceScheduler.scheduleUpdateIfDue(context);

            // Android can refuse to start a service while the app counts as background; that
            // refusal is logged and the method goes on.
            try {
                context.startService(new Intent(context, GetInstantLocation.class));
            } catch (IllegalStateException e) {
                Log.i("TorromexSDK", "App is in background, not allowed to startService for getInstantLocation");
            }

        }

        SdkLogger.log(1, "Application is in the foreground");
    }


    public void onActivityStopped(final Activity activity) {
        changingConfigurations = activity.isChangingConfigurations();

        activityReferences = activityReferences - 1;

        // The app goes to background only when the last started activity stops for a reason other
        // than a configuration change.
        if (activityReferences == 0 && !changingConfigurations) {
            // App enters background.
            try {
                MonitorAppUsage.getInstance().setTopActivity(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sessionStartTime != null) {

                Calendar cal = Calendar.getInstance();
                // Example: a start at 10,000 ms and a stop at 75,500 ms give 65,500 ms, reported
                // as 65 seconds because the division drops the remainder.
                final long duration = cal.getTime().getTime() - sessionStartTime;
                if (!deviceModel.isDeviceRegistered())
                    return;

                if (deviceModel.isAllowedToMonitorActivity()) {

                    new InAppEvent().SaveAndSendEvent(activity.getApplicationContext(), "fsLastSessionTime", new HashMap<String, Object>() {{
                        put("seconds", duration / 1000L);
                    }});
                }


            }
            SdkLogger.log(1, "Application is in the background");
        }
    }
}
