/*
 * Every caught error goes through logError. On each call it asks the DeviceModel singleton whether
 * sending errors is on, and picks the log form from that; sendStoredEvents is an empty hook.
 */
package com.torromex.flowsensesdk.errors;

import android.content.Context;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;

/**
 * The one place the SDK's caught errors go. No error server is set up, so errors are written to
 * the log as they happen: in full while sending errors is allowed (push types 8 and 9 switch it),
 * as one line otherwise.
 */
public class ErrorLogger {

    public static void logError(Context context, Exception e) {
        DeviceModel deviceModel = DeviceModel.getInstance(context);
        if(deviceModel.shouldSendErrors()){
            // The exception as the third argument adds its stack trace; the other branch prints
            // only its toString.
            Log.e("TorromexSDK", "Error: " + e, e);
        } else {
            Log.e("TorromexSDK", "Error: " + e);
        }
    }

    /**
     * Errors are logged when they happen and none is kept, so there is nothing left to send.
     */
    public static void sendStoredEvents(Context context) {
    }
}
