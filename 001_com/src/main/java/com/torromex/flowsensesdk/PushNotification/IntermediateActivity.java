package com.torromex.flowsensesdk.PushNotification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.KeyValues.KeyValuesManager;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.errorreporting.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Tap target for notification bodies and action buttons. It notifies the registered callback,
 * records click, dismiss or button events, starts the target and finishes.
 */
public class IntermediateActivity extends Activity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        try{
            Intent mainActivity = getIntent();
            Bundle b = mainActivity.getBundleExtra("pushOptions");
            String appURI = b.getString("appURI");
            String storeLink = b.getString("storeLink");
            String activity = b.getString("activity");
            String push_UUID = b.getString("pushUUID");
            Bundle extras = b.getBundle("intentExtras");
            Bundle actionButton = b.getBundle("actionButton");
            // Bundle.getInt already returns 0 for a missing key, so 0 is also the id when none was
            // sent.
            int push_ID = 0;
            try{
                push_ID = b.getInt("pushID");
            }
            catch(Exception e){
                SdkLog.log(1, e.getMessage());
            }
            // trigger push callback
            Bundle clickedPushBundle = new Bundle();
            // These spaced key names are what clickedNotification receives. Renaming them changes
            // what app code reads.
            clickedPushBundle.putString("Universal Link", appURI);
            clickedPushBundle.putString("Play Store Link", storeLink);
            clickedPushBundle.putString("Activity", activity);
            clickedPushBundle.putString("Push UUID", push_UUID);
            clickedPushBundle.putBundle("Extras", extras);
            if (actionButton != null){
                clickedPushBundle.putBundle("Action Button", actionButton);
            }
            // Null when no callback was set in this process; the callback step is then skipped.
            PushCallbacks pushCallbacks = TorromexPushService.getInstance().getPushCallbacks();
            if (pushCallbacks != null){
                pushCallbacks.clickedNotification(clickedPushBundle);
            }
            SdkLog.log(1, "Trying to open app: " + appURI + ", or store: " + storeLink);
            SdkLog.log(1, "Trying to open action or Activity: " + activity);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Intent intent = new Intent();
            if (extras != null){
                intent.putExtra("FSIntentExtras", extras);
            }
            // sendClick turns false only for a dismiss button that actually cancels the
            // notification. startActivity is set only when there is something to open.
            boolean sendClick = true;
            boolean startActivity = false;
            if (actionButton != null){
                // open the deeplink or the app if the button asks for it
                String deeplink = actionButton.getString("deeplink", "");
                // A non-empty deeplink takes precedence over openApp.
                if (!deeplink.equals("")){
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(deeplink));
                    startActivity = true;
                }
                else if(actionButton.getBoolean("openApp", false)){
                    intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
                    startActivity = true;
                }
                String partnerTag = actionButton.getString("partnerTag", "");
                // create partnerTag if needed
                if (!partnerTag.equals("")){
                    KeyValuesManager key_manager = new KeyValuesManager(getApplicationContext());
                    key_manager.setKeyValues(partnerTag, true);
                    key_manager.commitChanges();
                }
                // dismiss notification
                boolean keepPush = actionButton.getBoolean("keepPush", false);
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The cancel uses the id given to notify(), carried in "pushID". With keepPush
                // true, the notification stays and no dismiss event is sent.
                if (notificationManager != null && !keepPush) {
                    notificationManager.cancel(push_ID);
                    // if it is the dismiss button then is not a click
                    if (actionButton.getBoolean("isDismissButton", false)) {
                        sendClick = false;
                        // send dismiss event
                        HashMap<String, String> push_dismissed_parameters = new HashMap<>();
                        push_dismissed_parameters.put("push_uuid", String.valueOf(push_UUID));
                        Date currentDateTime = new Date();
                        String timestamp = simpleDateFormat.format(currentDateTime);
                        push_dismissed_parameters.put("timestamp", timestamp);
                        InAppEvent InAppEvent = new InAppEvent();
                        InAppEvent.SaveAndSendEventPush(getApplicationContext(), "push_dismissed", push_dismissed_parameters);
                    }
                }
                // action button clicked
                saveActionButtonEvent(actionButton, String.valueOf(push_UUID));
            }
            else{
                // A body tap always opens something: the universal link, the named activity or the
                // launcher.
                startActivity = true;
                if (appURI != null && !appURI.equals("")){
                    if (storeLink != null && !storeLink.equals("")){
                        // check if the required app is installed on the device
                        intent = buildViewIntent(appURI, storeLink);
                    }
                    else{
                        // just open the universal link without checking if the app is installed
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(appURI));
                    }
                }
                else{
                    // "fs_no_activity_flag" is the sentinel ShowNotification_fs passes when no
                    // specific activity is wanted. Any other value is resolved as a class name
                    // inside this app's package.
                    if (activity != null && !activity.equals("fs_no_activity_flag")){
                        ComponentName cn = new ComponentName(getApplicationContext().getPackageName(), activity);
                        intent.setComponent(cn);
                    }
                    else{
                        // open the app
                        intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
                    }
                }
            }
            if (sendClick){
                HashMap<String, String> push_clicked_parameters = new HashMap<>();
                push_clicked_parameters.put("push_uuid", String.valueOf(push_UUID));
                Date currentDateTime = new Date();
                String timestamp = simpleDateFormat.format(currentDateTime);
                push_clicked_parameters.put("timestamp", timestamp);
                InAppEvent InAppEvent = new InAppEvent();
                InAppEvent.SaveAndSendEventPush(getApplicationContext(), "push_clicked", push_clicked_parameters);
            }
            if (startActivity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NO_HISTORY keeps the started activity out of the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                getApplicationContext().startActivity(intent);
            }
        }
        catch(Exception e){
            ErrorReporter.reportError(getApplicationContext(), e);
            Log.e("TorromexSDK", e.toString());
        }
        // clear the push options from the intent
        getIntent().removeExtra("pushOptions");
        setIntent(null);
        finish();
    }

    private Intent buildViewIntent(String uLink, String packageName) {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Intent i;
        try {
            packageManager.getPackageInfo(packageName, 0);
            Uri uri = Uri.parse(uLink);
            i = new Intent("android.intent.action.VIEW", uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
            } catch (ActivityNotFoundException exc) {
                i = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            }
        }
        return i;
    }

    /**
     * Sends an "actionButton" event. id and text have no defaults, so missing ones are stored as
     * null. Failures are reported and swallowed, so the tap flow continues.
     */
    private void saveActionButtonEvent(Bundle button, String push_uuid) {
        try{
            HashMap<String, String> event_parameters = new HashMap<>();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDateTime = new Date();
            String timestamp = simpleDateFormat.format(currentDateTime);
            event_parameters.put("timestamp", timestamp);
            event_parameters.put("push_uuid", push_uuid);
            event_parameters.put("id", button.getString("id"));
            event_parameters.put("text", button.getString("text"));
            // optional fields default to an empty string
            event_parameters.put("deeplink", button.getString("deeplink", ""));
            event_parameters.put("partnerTag", button.getString("partnerTag", ""));
            event_parameters.put("extra", button.getString("extra", ""));
            event_parameters.put("icon", button.getString("icon", ""));
            event_parameters.put("dismiss", button.getBoolean("dismiss") ? "true" : "false");
            event_parameters.put("isDismissButton", button.getBoolean("is_dismiss_button") ? "true" : "false");
            event_parameters.put("openApp", button.getBoolean("openApp") ? "true" : "false");

            InAppEvent InAppEvent = new InAppEvent();
            InAppEvent.SaveAndSendEvent(getApplicationContext(), "actionButton", event_parameters);
        } catch(Exception e){
            ErrorReporter.reportError(getApplicationContext(), e);
        }
    }
}
