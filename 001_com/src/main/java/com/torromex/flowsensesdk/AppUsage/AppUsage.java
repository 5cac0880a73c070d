package com.torromex.flowsensesdk.AppUsage;

import android.app.Activity;
import android.content.Context;

import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Counts started activities so the whole app's move to foreground or background is seen once, not
 * once per activity.
 */
public class AppUsage {

    private Long sessionStartTime = null;
    private int activityCount = 0;
    private boolean configChanging = false;

    private static AppUsage instance;
    private static DeviceModel deviceModel;

    public static synchronized AppUsage getInstance(Context context){
        if(instance == null){
            instance = new AppUsage();
            deviceModel = DeviceModel.getInstance(context);
        }
        return instance;
    }

    public void onActivityStarted(Context context){
        activityCount += 1;
        // Only the first started activity opens a session. A start that follows a
        // configuration-change stop keeps the running session.
        if(activityCount == 1 && !configChanging){
            sessionStartTime = Calendar.getInstance().getTime().getTime();

            if (!deviceModel.isDeviceRegistered())
                return;

            // Send event
            (new InAppEvent()).SaveAndSendEvent(context.getApplicationContext(), "fsAppForegrounded", new HashMap<String, Object>(){{
                // The map is filled when it is built, before the increase below, so "times" holds
                // the count from before this foreground.
                put("times", deviceModel.getAppUsage(context.getApplicationContext()));
            }});

            deviceModel.increaseAppUsage(context.getApplicationContext());
            SdkLog.log(1, "Application is in the foreground");
        }
    }

    public void onActivityStopped(Activity activity) {
        // Stored before the count drops, so the next start can tell a rotation from a real return.
        // It stays set until the next stop.
        configChanging = activity.isChangingConfigurations();
        activityCount -= 1;
        if(activityCount == 0 && !configChanging){
            final long sessionDiffSeconds;
            if(sessionStartTime != null) {
                Date endTime = Calendar.getInstance().getTime();
                sessionDiffSeconds = endTime.getTime() - sessionStartTime;

                if (!deviceModel.isDeviceRegistered())
                    return;

                // Send event
                (new InAppEvent()).SaveAndSendEvent(activity.getApplicationContext(), "fsLastSessionTime", new HashMap<String, Object>(){{
                    // sessionDiffSeconds holds milliseconds. Integer division gives whole seconds,
                    // e.g. 90500 ms becomes 90.
                    put("seconds", (long) sessionDiffSeconds / 1000);
                }});
            }
            SdkLog.log(1, "Application is in the background");
        }
    }

}
