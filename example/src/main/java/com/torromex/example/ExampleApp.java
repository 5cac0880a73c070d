/*
 * Hands the SDK its token and the application in onCreate, so the SDK starts before any activity
 * of the host app is created.
 */
package com.torromex.example;

import android.app.Application;

import com.torromex.flowsensesdk.TorromexSDK;

/**
 * A host app: it starts the SDK when it starts. The manifest's torromex.api.key meta-data wins
 * over the token given here.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TorromexSDK.init("example-app-token", this);
    }
}
