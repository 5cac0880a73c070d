package com.torromex.flowsensesdk.PushNotification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.AppUsage.MonitorAppUsage;
import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.KeyValues.KeyValuesManager;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.SdkLogger;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Invisible trampoline for notification and action-button taps. It records events, notifies the
 * host callback, starts the target, then finishes itself in both onCreate and onNewIntent.
 */
public class IntermediateActivity extends Activity {


    /**
     * Returns null when the launching intent has no extras or no "actionButton" entry. Null makes
     * handleNotificationClick take the plain-tap path.
     */
    private Bundle getActionButtonBundle(){
        Bundle actionButtonBundle = null;

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("actionButton")) {
            actionButtonBundle = extras.getBundle("actionButton");
        }

        return actionButtonBundle;

    }

    /**
     * Any exception in the main block is logged and swallowed. The cleanup at the end always runs.
     * If the "notification" extra is missing, the first getter throws, so nothing opens and no
     * event is sent.
     */
    private void handleNotificationClick() {
        try {
            SdkLogger.log(1,"processNotification");

            // Stays 0 when reading the ID throws, so the cancel below then targets notification ID
            // 0.
            int notificacionID=0;

            TorromexNotification notification = (TorromexNotification) this.getIntent().getSerializableExtra("notification");
            String appLink = notification.getAppURI();
            String googleLink = notification.getGooglePlayLink();
            String activity = this.getIntent().getStringExtra("activity");
            String pushUUID = notification.getPushUUID();
            final JsonObject intentExtras = notification.getIntentExtras();
            final Bundle actionButtonBundle=getActionButtonBundle();
            SdkLogger.log(1,"PUSH CLICKED "+pushUUID);

            try{
                notificacionID=notification.getNotificationID();
            }
            catch (Exception e2){
                SdkLogger.log(1,e2.getMessage());
            }

            // The host listener is told about the click before any event is saved or any activity
            // is started.
            final PushCallbacks listener = TorromexPushService.getInstance().getPushCallbacks();

            if (listener != null)
                listener.clickedNotification(notification);

            SdkLogger.log(1,"Trying to open app: " + appLink + ", or store: " + googleLink);
            SdkLogger.log(1,"Trying to open action or Activity: " + activity);

            // Timestamps end with a numeric zone offset such as "+0000". Both push event paths use
            // this one format.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            Intent intent = new Intent();
            // Held apart from the intent because the branches below may replace the intent. It is
            // attached only after the final target is chosen.
            String afExtra = null;

            if(intentExtras!=null){
                //AppsFlyer attribution
                if(intentExtras.has("af")){
                    try {
                        afExtra=intentExtras.get("af").getAsString();
                        SdkLogger.log(1,"AppsFlyer extra: "+afExtra);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TorromexSDK",e.toString());
                    }
                }
            }

            boolean shouldOpenActivity=false;
            //A dismiss button sends push_dismissed instead of push_clicked
            boolean sendClickEvent=true;

            // Action-button path: a non-empty deeplink wins over openApp. With neither set,
            // nothing is launched, but the tag, cancel and events still happen.
            String deeplink="";
            if(actionButtonBundle!=null){
                deeplink=actionButtonBundle.getString("deeplink","");
                if(!deeplink.equals("")){
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
                    shouldOpenActivity=true;
                }
                else{
                    if(actionButtonBundle.getBoolean("openApp",false)){
                        // getLaunchIntentForPackage returns null when the app has no launcher
                        // entry. startActivity then throws into the inner catch below.
                        intent = this.getApplicationContext().getPackageManager().getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
                        shouldOpenActivity=true;
                    }
                }
                // A non-empty partner tag is stored as a key-value set to true and committed at
                // once.
                String partnerToLog=actionButtonBundle.getString("partnerTag","");
                if(!partnerToLog.equals("")){
                    KeyValuesManager keyMngr= new KeyValuesManager(this.getApplicationContext());
                    keyMngr.setKeyValues(partnerToLog,true);
                    keyMngr.commitChanges();
                }
                // keepPush leaves the notification on screen and also skips the dismiss check. In
                // that case push_clicked is still sent.
                boolean keepPush=actionButtonBundle.getBoolean("keepPush",false);

                final NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                //Attempt to Cancel the push notification
                if(notificationManager!=null && !keepPush) {
                    // The ID comes from the notification payload. It must equal the ID used when
                    // posting, or a different notification is cancelled.
                    notificationManager.cancel(notificacionID);
                    boolean dismissPush=actionButtonBundle.getBoolean("isDismissButton",false);
                    // A dismiss button records push_dismissed and suppresses the push_clicked
                    // event further down.
                    if(dismissPush){
                        sendClickEvent=false;
                        HashMap<String,String> eventData=new HashMap<>();
                        eventData.put("push_uuid",String.valueOf(pushUUID));
                        eventData.put("timestamp",sdf.format(new Date()));
                        InAppEvent inAppEvent=new InAppEvent();
                        inAppEvent.SaveAndSendEventPush(this.getApplicationContext(),"push_dismissed",eventData);
                    }
                }

                //Sending action Button event
                sendActionButtonEvent(actionButtonBundle,String.valueOf(pushUUID));

            }
            else{

                // Plain-tap priority: app link first, with the installed-or-store check when a
                // store package is given. Next comes a named activity class in this package. Last,
                // the launcher, only when the app is in the background or no usage monitor exists.
                // In the foreground with none of these, nothing starts.
                if(appLink != null && !appLink.equals("")){
                    shouldOpenActivity=true;
                    if(googleLink != null && !googleLink.equals(""))
                        intent = buildAppOrStoreIntent(appLink,googleLink);
                    else
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
                }
                else if(activity != null && !activity.equals("fs_no_activity_flag")){
                    shouldOpenActivity=true;
                    // The class name is resolved inside this app's own package.
                    // "fs_no_activity_flag" is the marker the notification builder uses for "no
                    // named activity".
                    ComponentName componentName = new ComponentName(this.getApplicationContext().getPackageName(), activity);
                    intent.setComponent(componentName);

                }
                else if(MonitorAppUsage.getInstance()==null || MonitorAppUsage.getInstance().isBackground()) {
                    shouldOpenActivity=true;
                    SdkLogger.log(1,"Should open app");
                    Context context = this.getApplicationContext();
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    intent = launchIntent;
                    if (launchIntent != null) {
                        intent.setPackage(null);
                    }
                }
            }

            // push_clicked goes out for every tap except a dismiss button that also cancelled the
            // notification.
            if(sendClickEvent){
                HashMap<String,String> eventData=new HashMap<>();
                eventData.put("push_uuid",String.valueOf(pushUUID));
                eventData.put("timestamp",sdf.format(new Date()));

                InAppEvent inAppEvent=new InAppEvent();
                inAppEvent.SaveAndSendEventPush(this.getApplicationContext(),"push_clicked",eventData);
            }

            if(intentExtras!=null){
                intent.putExtra("FSIntentExtras",intentExtras.toString());
            }

            if(afExtra!=null){
                try {
                    SdkLogger.log(1,"ADDED AF EXTRAS");
                    intent.putExtra("af",afExtra);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TorromexSDK",e.toString());
                }
            }

            // Nothing is started unless a branch above chose a target.
            if(shouldOpenActivity){
                try {
                    SdkLogger.log(1,"Should Open Activity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    this.startActivity(intent);
                    try {
                        // This probe only succeeds inside a Cordova host. There it stores the
                        // target activity in default preferences and calls the plugin's static
                        // sendEvent. Elsewhere the lookup throws and only a log line is written,
                        // after the activity was already started.
                        Class torromexPlugin=Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("FSChangeViewTorromex", true);
                        editor.putString("FSViewToChangeTorromex", activity);
                        editor.apply();
                        Method m1 = torromexPlugin.getMethod("sendEvent",JSONObject.class,Context.class);
                        JSONObject obj = new JSONObject();
                        obj.put("action", activity);
                        m1.invoke(null,obj,getApplicationContext());
                    }
                    catch(Exception e2){
                        SdkLogger.log(1,"Not a Cordova App");
                    }
                }

                catch(Exception e1){
                    ErrorLogger.logError(this.getApplicationContext(),e1);
                    Log.e("TorromexSDK",e1.toString());
                }

            }

        }
        catch (Exception e) {
            ErrorLogger.logError(this.getApplicationContext(),e);
            Log.e("TorromexSDK",e.toString());
        }

        // Clears the handled payload. Afterwards getIntent() returns null for this instance.
        this.getIntent().removeExtra("notification");
        this.getIntent().removeExtra("activity");
        this.setIntent(null);
    }

    private Intent buildAppOrStoreIntent(String appLink, String googleLink){
        Intent intent;
        PackageManager pm = this.getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo(googleLink,0);
            Uri data = Uri.parse(appLink);
            intent = new Intent(Intent.ACTION_VIEW,data);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        catch(PackageManager.NameNotFoundException e){
            try {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + googleLink));
                // With no store app to open it, the web page below is used instead.
                if (intent.resolveActivity(pm) == null) throw new ActivityNotFoundException();
            }catch (ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + googleLink));
            }
        }

        return intent;

    }

    /**
     * Records one "actionButton" event. Missing strings become "" and missing booleans become
     * "false". Failures are logged, not rethrown, so click handling continues.
     */
    private void sendActionButtonEvent(final Bundle actionButtonBundle, final String push_uuid){
        try{


            HashMap<String,String> eventMap=new HashMap<>();

            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            eventMap.put("timestamp",sdf.format(new Date()));
            eventMap.put("push_uuid",push_uuid);
            eventMap.put("id",actionButtonBundle.getString("id"));
            eventMap.put("text",actionButtonBundle.getString("text"));
            eventMap.put("deeplink",actionButtonBundle.getString("deeplink",""));
            eventMap.put("partnerTag",actionButtonBundle.getString("partnerTag",""));
            eventMap.put("extra",actionButtonBundle.getString("extra",""));
            eventMap.put("icon",actionButtonBundle.getString("icon",""));
            eventMap.put("dismiss",actionButtonBundle.getBoolean("keepPush")==true?"false":"true");
            eventMap.put("isDismissButton",actionButtonBundle.getBoolean("isDismissButton")==true?"true":"false");
            eventMap.put("openApp",actionButtonBundle.getBoolean("openApp")==true?"true":"false");


            InAppEvent inAppEvent=new InAppEvent();
            inAppEvent.SaveAndSendEvent(this.getApplicationContext(),"actionButton",eventMap);



        }
        catch (Exception e){
            ErrorLogger.logError(this.getApplicationContext(),e);
        }


    }



    /**
     * Tap target for notification bodies and action buttons. It notifies the registered callback,
     * records click, dismiss or button events, starts the target and finishes.
     * This handles the "pushOptions" bundle of ShowNotification_fs, so the callback gets the click
     * as a Bundle.
     */
    private void handlePushOptionsClick() {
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
            if (extras != null){
                intent.putExtra("FSIntentExtras", extras);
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
            ErrorLogger.logError(getApplicationContext(), e);
            Log.e("TorromexSDK", e.toString());
        }
        // clear the push options from the intent
        getIntent().removeExtra("pushOptions");
        setIntent(null);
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
                // With no store app to open it, the web page below is used instead.
                if (i.resolveActivity(packageManager) == null) throw new ActivityNotFoundException();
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
            event_parameters.put("dismiss", button.getBoolean("keepPush") ? "false" : "true");
            event_parameters.put("isDismissButton", button.getBoolean("isDismissButton") ? "true" : "false");
            event_parameters.put("openApp", button.getBoolean("openApp") ? "true" : "false");

            InAppEvent InAppEvent = new InAppEvent();
            InAppEvent.SaveAndSendEvent(getApplicationContext(), "actionButton", event_parameters);
        } catch(Exception e){
            ErrorLogger.logError(getApplicationContext(), e);
        }
    }

    /**
     * Each delivery is handled once and the activity finishes straight away.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        SdkLogger.log(1,"IntermediateActivity onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        if (getIntent().hasExtra("pushOptions"))
            handlePushOptionsClick();
        else
            handleNotificationClick();
        this.finish();

    }

    /**
     * No layout is set. The activity exists only to run the click handling, then finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SdkLogger.log(1,"IntermediateActivity onCreate");
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("pushOptions"))
            handlePushOptionsClick();
        else
            handleNotificationClick();
        this.finish();
    }

}
