package com.torromex.flowsensesdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.AppUsage.MonitorAppUsage;
import com.torromex.flowsensesdk.DBHelper.CompletionListener;
import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.DailyJobs.AliveAlarmIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveManager;
import com.torromex.flowsensesdk.DailyJobs.AliveScheduler;
import com.torromex.flowsensesdk.LocationService.CheckInAlarmIntent;
import com.torromex.flowsensesdk.LocationService.CheckInJobIntent;
import com.torromex.flowsensesdk.LocationService.CheckInScheduler;
import com.torromex.flowsensesdk.LocationService.GeofenceBroadcastReceiver;
import com.torromex.flowsensesdk.LocationService.GeofenceIntent;
import com.torromex.flowsensesdk.LocationService.GetGeofencesJobIntent;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.LocationService.JobIntent;
import com.torromex.flowsensesdk.LocationService.JobSchedulerService;
import com.torromex.flowsensesdk.LocationService.LocationIntent;
import com.torromex.flowsensesdk.LocationService.LocationFetcher;
import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.Network.UpdatePartnerUserId;
import com.torromex.flowsensesdk.Network.RegisterDevice;
import com.torromex.flowsensesdk.Network.UpdateCampaign;
import com.torromex.flowsensesdk.Network.OsModelTask;
import com.torromex.flowsensesdk.Network.PushEnabledTask;
import com.torromex.flowsensesdk.Network.SdkVersionTask;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.PushNotification.FCM.TorromexPushToken;
import com.torromex.flowsensesdk.Receivers.AppUpgradeReceiver;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.torromex.flowsensesdk.Receivers.ConnectedToWifiReceiver;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;
import com.torromex.flowsensesdk.errorreporting.AndroidSentryFactory;
import com.torromex.flowsensesdk.errorreporting.SentryHolder;
import com.torromex.flowsensesdk.storage.SecurePrefs;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TorromexSDK {

    private static TorromexSDK instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TorromexSDK getInstance() {
        if (instance == null) {
            instance = new TorromexSDK();
        }
        return instance;
    }

    /**
     * Runs the Context init first, then starts app-usage monitoring for the Application.
     */
    public static void init(String auth_token, Application application){
        init(auth_token, application.getApplicationContext());
        MonitorAppUsage.getInstance(application);
    }

    public static void init(String auth_token, boolean isAllowedPush, Context context){
        // The push flag is stored before init, so everything started there already sees it.
        DeviceModel.getInstance(context).setAllowedToShowPush(isAllowedPush);
        init(auth_token, context);
    }

    /**
     * Order matters: components disabled by stopTorromexService are re-enabled before anything
     * below schedules them. Push setup and handleSdkUpdate are reached only through
     * syncAdvertisingId, so a device that is still unregistered skips them on this call.
     */
    public static void init(String auth_token, Context context){
        restartServices(context);
        DeviceModel deviceModel = DeviceModel.getInstance(context);
        sendErrorsIfAllowed(deviceModel, context);
        // A device counts as registered once it has either a Torromex ID or an install ID.
        if(isUnregistered(deviceModel)){
            deviceModel.setAuth_token(auth_token);
            new RegisterDevice(context).execute();
        }else{
            updateAuthToken(deviceModel, auth_token, context);
            syncAdvertisingId(context);
        }
        // Start location getter
        if(checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // From API 29, background location is a separate grant. Without it the scheduler is
            // not started, even when foreground location is allowed.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                if(checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationScheduler.getInstance(context).start();
                } else {
                    Log.i("TorromexSDK", "Background location permission denied");
                }
            } else {
                LocationScheduler.getInstance(context).start();
            }
        }else{
            Log.i("TorromexSDK", "Location permission denied");
        }
        // Start alive sender
        AliveManager.start(context);
        // Update if push enabled
        new PushEnabledTask(context).execute();
    }

    @SuppressLint("StaticFieldLeak")
    private static void syncAdvertisingId(final Context context){
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... voids) {
                String google_id = null;
                try{
                    // This lookup blocks and must stay off the main thread, hence doInBackground;
                    // any failure leaves google_id null.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    google_id = info.getId();
                }catch (Exception e) {
                    SdkLog.log(1,"Advertising ID null");
                }

                return google_id;
            }

            @Override
            protected void onPostExecute(String google_id) {
                DeviceModel deviceModel = DeviceModel.getInstance(context);
                // A null ID from a failed lookup takes the else branch. A changed ID only clears
                // the Torromex ID and sends pending data, so push setup and update handling wait
                // for a later init.
                if(google_id != null && !google_id.equals(deviceModel.getAdvertising_id())){
                    // Advertising ID changed, reset the Torromex ID
                    deviceModel.setTorromex_id(null);
                    LocationScheduler.getInstance(context).sendPending();
                } else {
                    initPushService(context);
                    handleSdkUpdate(deviceModel, context);
                }
            }
        }.execute();

    }

    private static void handleSdkUpdate(DeviceModel deviceModel, final Context context) {
        String newSdkVersion = "4.0.4.0";
        // The stored version must be non-null, since contains() is called on it below.
        String currentSdkVersion = deviceModel.getStoredSdk_version();
        SdkLog.log(1,"Torromex SDK Update to: " + newSdkVersion + " , from: " + currentSdkVersion);

        // Updating from 4.0.3.2 or 4.0.2.x: resend the Partner User ID
        if(currentSdkVersion.contains("4.0.3.2") || currentSdkVersion.contains("4.0.2.")){
            SdkLog.log(1,"Torromex SDK Updating from 4.0.3.2");
            String partner_id = deviceModel.getPartner_user_id();
            // partner_id must be non-null; only a non-empty ID is resent.
            if(!partner_id.equals("")){
                SdkLog.log(1, "Torromex SDK Updating from 4.0.3.2, should resend Partner User ID");
                deviceModel.setPartnerUserIdSync("");
                new UpdatePartnerUserId(context, partner_id).execute();
            }
        }

        if (isNewerVersion(newSdkVersion, currentSdkVersion)){
            // Do things here after new install

            DBManager_Geofence db = DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context));
            // The listener is assigned before alterDBIfNeededWithCompletion so that it is already
            // in place when the database work completes.
            db.completionListener = new CompletionListener() {
                @Override
                public void onComplete() {
                    // Reset the last geofence insert time and refetch geofences
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putLong("FSLastModifiedInsert", 0);
                    // commit() writes synchronously, so the zeroed value is stored before
                    // UpdateGeofences starts.
                    editor.commit();

                    new UpdateGeofences(context).execute();
                }
            };
            db.alterDBIfNeededWithCompletion();

            // Runs only when the bundled version is newer than the stored one, not on every init.
            SecurePrefs.migratePreferences(context);

            new OsModelTask(context).execute();
            new SdkVersionTask(context).execute();
        }
    }

    private static boolean isNewerVersion(String newVersion, String currentVersion) {
        try {
            newVersion = newVersion.replaceAll("[^\\d.]", "");
            newVersion = newVersion.replaceAll("^\\.","");
            currentVersion = currentVersion.replaceAll("[^\\d.]", "");
            currentVersion = currentVersion.replaceAll("^\\.","");

            while (newVersion.length() > 0) {
                String newDigit = newVersion;
                String currentDigit =currentVersion;
                if (newDigit.contains("."))
                    newDigit = newDigit.substring(0, newDigit.indexOf("."));

                if (currentDigit.contains("."))
                    currentDigit = currentDigit.substring(0, currentDigit.indexOf("."));

                if(Integer.valueOf(newDigit) > Integer.valueOf(currentDigit)){
                    return true;
                }else if(Integer.valueOf(currentDigit) > Integer.valueOf(newDigit)){
                    return false;
                }
                // Returns false once newVersion is on its last segment and that segment matches as
                // text, so equal versions are not treated as newer.
                if (!(newVersion.contains(".") && newVersion.contains(".")) && currentDigit.equals(newDigit)){
                    return false;
                }

                newVersion = newVersion.substring(newVersion.indexOf(".") + 1 , newVersion.length());
                currentVersion = currentVersion.substring(currentVersion.indexOf(".") + 1 , currentVersion.length());
            }

        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            // Any parse failure counts as newer, so the upgrade steps still run. An empty stored
            // version is one case, since Integer.valueOf("") throws.
            return true;
        }
        return false;
    }

    /**
     * Below API 23, permissions are granted at install time, so they are reported as granted
     * without a check. A null permission throws only on API 23 and later.
     */
    private static int checkPermission(final Context context, final String permission) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (permission == null) {
                throw new IllegalArgumentException("Permission is null");
            }
            return context.checkPermission(permission, Process.myPid(), Process.myUid());
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    private static void initPushService(final Context context){
        // Token retrieval blocks, so it runs on its own thread. Firebase is initialized first
        // because FirebaseInstanceId needs a default FirebaseApp.
        Thread pushThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("TorromexSDK", "Initializing push service");
                FirebaseApp.initializeApp(context.getApplicationContext());

                try {
                    String token = FirebaseInstanceId.getInstance().getToken("YOUR_GCM_SENDER_ID", "FCM");
                    SdkLog.log(1,"Torromex Push Token: " + token);

                    // A null token is still sent, as an empty string.
                    if(token == null){
                        token = "";
                    }

                    new TorromexPushToken(context, token).execute();
                } catch (Exception e) {
                    Log.e("TorromexSDK", "Could not request push token here");
                    e.printStackTrace();
                }
            }
        });

        pushThread.start();
    }

    private static void updateAuthToken(DeviceModel deviceModel, String auth_token, Context context){
        // auth_token must be non-null. The server update is sent only when it differs from the
        // stored token.
        if(!auth_token.equals(deviceModel.getAuth_token())){
            deviceModel.setAuth_token(auth_token);
            // Send the new token to the server
            new UpdateCampaign(context).execute();
        }
    }

    private static boolean isUnregistered(DeviceModel deviceModel){
        return deviceModel.getTorromex_id() == null && deviceModel.getInstall_id() == null;
    }

    private static void sendErrorsIfAllowed(DeviceModel deviceModel, Context context){
        if(deviceModel.shouldSendErrors()){
            SentryHolder.createClient(SentryHolder.getDsn(), new AndroidSentryFactory(context.getApplicationContext()));
        }
    }

    /**
     * Re-enables only components that are currently disabled, with DONT_KILL_APP so the running
     * process is not killed. The list must match stopTorromexService, or a component disabled
     * there would stay disabled after init.
     */
    private static void restartServices(final Context context){
        try{
            List<ComponentName> allServices = new ArrayList<>(Arrays.asList(
                    new ComponentName(context, AppUpgradeReceiver.class),
                    new ComponentName(context, BootCompletedReceiver.class),
                    new ComponentName(context, ConnectedToWifiReceiver.class),
                    new ComponentName(context, NotificationDismissed.class),
                    new ComponentName(context, CheckInAlarmIntent.class),
                    new ComponentName(context, GeofenceBroadcastReceiver.class),
                    new ComponentName(context, GeofenceIntent.class),
                    new ComponentName(context, GetInstantLocation.class),
                    new ComponentName(context, LocationFetcher.class),
                    new ComponentName(context, LocationIntent.class),
                    new ComponentName(context, AliveAlarmIntent.class),
                    new ComponentName(context, FSFirebaseService.class)
            ));

            // The second group is only added on API 21 and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                allServices.addAll(new ArrayList<>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                )));
            }
            Log.i("TorromexSDK", "Restarting all " + allServices.size() + " services");
            for (ComponentName service : allServices) {
                // Failures are swallowed per component, so one bad entry does not stop the rest.
                try{
                    if (context.getPackageManager().getComponentEnabledSetting(service) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                    {
                        context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
                                service,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }catch (Exception e){

                }

            }
        }catch (Exception e){
            Log.e("TorromexSDK", "Could not restart service: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stops location and the alive sender, then disables every listed component. The disabled
     * state persists across process and device restarts until init calls restartServices.
     */
    public static void stopTorromexService(final Context context) {
        // stop location
        LocationScheduler.getInstance(context).stop();
        // Stop alive sender
        AliveManager.stop(context);

        try {
            List<ComponentName> allServices = new ArrayList<>(Arrays.asList(
                    new ComponentName(context, AppUpgradeReceiver.class),
                    new ComponentName(context, BootCompletedReceiver.class),
                    new ComponentName(context, ConnectedToWifiReceiver.class),
                    new ComponentName(context, NotificationDismissed.class),
                    new ComponentName(context, CheckInAlarmIntent.class),
                    new ComponentName(context, GeofenceBroadcastReceiver.class),
                    new ComponentName(context, GeofenceIntent.class),
                    new ComponentName(context, GetInstantLocation.class),
                    new ComponentName(context, LocationFetcher.class),
                    new ComponentName(context, LocationIntent.class),
                    new ComponentName(context, AliveAlarmIntent.class),
                    new ComponentName(context, FSFirebaseService.class)
            ));

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                allServices.addAll(new ArrayList<>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                )));
            }
            Log.i("TorromexSDK", "Stopping all " + allServices.size() + " services");
            for (ComponentName service : allServices) {
                try {
                    // Disables every listed component unconditionally, with the same per-component
                    // error handling as restartServices.
                    context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
                            service,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                } catch (Exception ignored) {

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Follows the same permission rules as the location start in init.
     */
    public static void startMonitoringLocation(Context context) {
        if(checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                if(checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationScheduler.getInstance(context).start();
                } else {
                    Log.i("TorromexSDK", "Background location permission denied");
                }
            } else {
                LocationScheduler.getInstance(context).start();
            }
        }else{
            Log.i("TorromexSDK", "Location permission denied");
        }
    }

    public static void stopMonitoringLocation(Context context) {
        LocationScheduler.getInstance(context).stop();
    }
}
