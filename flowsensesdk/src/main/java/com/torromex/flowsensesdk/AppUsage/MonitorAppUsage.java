/*
 * Receives the application's activity lifecycle callbacks, passes starts and stops to the shared
 * AppUsage, and keeps the most recently started activity as the top activity.
 * getInstance(Application) must run before the other paths, since it creates the instance, links
 * AppUsage and registers the callbacks. Until then getInstance() returns null and appUsage is
 * unset.
 */
package com.torromex.flowsensesdk.AppUsage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torromex.flowsensesdk.SdkLogger;

public class MonitorAppUsage implements Application.ActivityLifecycleCallbacks {
    private Application application;
    private static MonitorAppUsage instance = null;
    private static AppUsage appUsage = null;

    public synchronized static MonitorAppUsage getInstance(Application application) {
        if (instance == null) {
            SdkLogger.log(1, "MonitorAppUsage instance");
            instance = new MonitorAppUsage(application);
            appUsage = AppUsage.getInstance(application.getApplicationContext());

            application.registerActivityLifecycleCallbacks(instance);
        }

        return instance;
    }

    /**
     * Constructing directly neither registers callbacks nor sets appUsage;
     * getInstance(Application) does both.
     */
    public MonitorAppUsage(Application application) {
        this.application = application;
    }

    public synchronized static MonitorAppUsage getInstance() {
        return instance;
    }

    private Activity topActivity = null;

    /**
     * AppUsage clears the top activity only when the app goes to background, so this stays false
     * while the user moves between activities.
     */
    public boolean isBackground() {
        return topActivity == null;
    }

    /**
     * Counts an activity as started without a lifecycle callback, as for one that started before
     * registration. Using it for an activity whose start also arrives through onActivityStarted
     * counts that activity twice.
     */
    public void startFromActivity(@NonNull Activity activity) {
        setTopActivity(activity);

        appUsage.onActivityStarted(activity.getApplicationContext());

    }

    public Application getApplication() {
        return application;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The top activity is recorded first: AppUsage's foreground event can trigger an in-app
        // message, which needs it.
        setTopActivity(activity);

        appUsage.onActivityStarted(activity.getApplicationContext());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

        SdkLogger.log(1,"onActivityResumed");

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        SdkLogger.log(1,"onActivityStopped");
        appUsage.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public void setTopActivity(Activity topActivity) {
        this.topActivity = topActivity;
    }

}
