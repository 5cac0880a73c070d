package com.torromex.flowsensesdk.AppUsage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Passes activity start and stop to the AppUsage singleton. All other lifecycle events are
 * ignored.
 */
public class MonitorAppUsage implements Application.ActivityLifecycleCallbacks {

    private static MonitorAppUsage instance;
    private static AppUsage appUsage;

    /**
     * The callbacks are registered only on the first call, so repeated calls never count a start
     * twice. Call this before any activity starts, or a stop will arrive without its start.
     */
    public static synchronized MonitorAppUsage getInstance(Application application){
        if(instance == null){
            instance = new MonitorAppUsage();
            appUsage = AppUsage.getInstance(application.getApplicationContext());
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        appUsage.onActivityStarted(activity.getApplicationContext());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        appUsage.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Ignore
    }
}
