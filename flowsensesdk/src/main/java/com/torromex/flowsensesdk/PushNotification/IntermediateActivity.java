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
                intent.putExtra("FSIntentExtras",intentExtras.toString());
                //AppsFlyer attribution
                if(intentExtras.has("af")){
                    try {
                        afExtra=intentExtras.get("af").toString();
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
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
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
            eventMap.put("dismiss",actionButtonBundle.getBoolean("dismiss")==true?"true":"false");
            eventMap.put("isDismissButton",actionButtonBundle.getBoolean("is_dismiss_button")==true?"true":"false");
            eventMap.put("openApp",actionButtonBundle.getBoolean("openApp")==true?"true":"false");


            InAppEvent inAppEvent=new InAppEvent();
            inAppEvent.SaveAndSendEvent(this.getApplicationContext(),"actionButton",eventMap);



        }
        catch (Exception e){
            ErrorLogger.logError(this.getApplicationContext(),e);
        }


    }



    /**
     * Each delivery is handled once and the activity finishes straight away.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        SdkLogger.log(1,"IntermediateActivity onNewIntent");
        super.onNewIntent(intent);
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
        handleNotificationClick();
        this.finish();
    }

}
