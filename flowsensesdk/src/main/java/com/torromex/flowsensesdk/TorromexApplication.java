/*
 * Application subclass that fetches a shared AppUsage instance at startup and registers itself for
 * activity lifecycle callbacks, forwarding only activity start and stop events to AppUsage and
 * ignoring the rest.
 */
package com.torromex.flowsensesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torromex.flowsensesdk.AppUsage.AppUsage;

public class TorromexApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static AppUsage appUsage;

    @Override
    public void onCreate() {
        super.onCreate();
        appUsage = AppUsage.getInstance(getApplicationContext());
        // Registered after appUsage is assigned, so the forwarding callbacks below never see it
        // null.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Passes the application context, not the started activity.
        appUsage.onActivityStarted(getApplicationContext());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Unlike the start callback, hands over the stopped activity itself.
        appUsage.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
