/*
 * Handles a tap on a push notification when the app includes the Cordova plugin. It records a
 * "push_clicked" event with the push UUID and a local timestamp, and optionally opens the push's
 * deep link or store page. It then launches the host app's launch activity, passing the push's
 * extras, and writes two view-change keys into the default shared preferences. Finally it hands
 * the action name to the plugin's static sendEvent through reflection. Any exception stops the
 * remaining steps and is logged, and the activity finishes in every case.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class CordovaIntent extends Activity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        try {
            SdkLog.log(1, "Cordova push click handler" );
            Intent mainActivity = getIntent();
            // The "pushOptions" bundle is built by ShowNotification_fs.buildCordovaIntent. If it
            // is absent, b is null and the first getString throws, so only the catch and finish()
            // run.
            Bundle b = mainActivity.getBundleExtra("pushOptions");
            String appURI = b.getString("appURI");
            String storeLink = b.getString("storeLink");
            String activity = b.getString("activity");
            String push_UUID = b.getString("pushUUID");
            Bundle extras = b.getBundle("intentExtras");
            HashMap<String, String> push_clicked_parameters = new HashMap<>();
            // String.valueOf turns a missing UUID into the text "null" instead of failing.
            push_clicked_parameters.put("push_uuid", String.valueOf(push_UUID));
            // Uses the device's default time zone and locale, giving a value in the form
            // yyyy-MM-dd HH:mm:ss.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDateTime = new Date();
            String timestamp = simpleDateFormat.format(currentDateTime);
            push_clicked_parameters.put("timestamp", timestamp);
            InAppEvent InAppEvent = new InAppEvent();
            InAppEvent.SaveAndSendEventPush(getApplicationContext(), "push_clicked", push_clicked_parameters);

            Intent intent = new Intent();
            if (appURI != null && !appURI.equals("")) {
                if (storeLink != null && !storeLink.equals("")) {
                    // check if the required app is installed on the device
                    intent = buildViewIntent(appURI, storeLink);
                } else {
                    // just open the universal link without checking if the app is installed
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(appURI));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from this Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }

            // open the app
            intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            if (extras != null) {
                intent.putExtra("FSIntentExtras", extras);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            // add keys in sharedPreferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("FSChangeViewTorromex", true);
            editor.putString("FSViewToChangeTorromex", activity);
            // apply() writes asynchronously, and the keys are set after the launch intent has
            // already been sent.
            editor.apply();
            // send the action to the Cordova plugin
            Class<?> cls = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
            Method method = cls.getMethod("sendEvent", JSONObject.class, Context.class);
            JSONObject profileChanges = new JSONObject();
            profileChanges.put("action", activity);
            // A null receiver works only because sendEvent is static. An instance method would
            // throw NullPointerException here.
            method.invoke(null, profileChanges, getApplicationContext());
        } catch(Exception e) {
            ErrorLogger.logError(getApplicationContext(), e);
            Log.e("TorromexSDK", e.toString());
        }
        // finish() runs whether or not an exception was thrown, so this activity never stays on
        // screen.
        finish();
    }

    private Intent buildViewIntent(String uLink, String packageName) {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Intent i;
        try {
            // Used only as an existence check: NameNotFoundException means the app is not
            // installed.
            packageManager.getPackageInfo(packageName, 0);
            Uri uri = Uri.parse(uLink);
            i = new Intent("android.intent.action.VIEW", uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                // With no store app to open it, the web page below is used instead.
                if (i.resolveActivity(packageManager) == null) throw new ActivityNotFoundException();
            } catch (ActivityNotFoundException exc) {
                i = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            }
        }
        return i;
    }
}
