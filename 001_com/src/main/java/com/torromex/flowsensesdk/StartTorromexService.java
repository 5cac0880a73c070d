package com.torromex.flowsensesdk;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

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
import com.torromex.flowsensesdk.LocationService.LocationFetcher;
import com.torromex.flowsensesdk.LocationService.LocationIntent;
import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.RegisterDevice;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.Network.UpdatePartnerUserId;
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
import com.torromex.flowsensesdk.errorreporting.SentryHolder;
import com.torromex.flowsensesdk.errorreporting.AndroidSentryFactory;
import com.torromex.flowsensesdk.payload.AdvertisingIdTask;
import com.torromex.flowsensesdk.storage.SecurePrefs;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry points for starting and stopping the SDK. The constructors hand off to TorromexSDK.init;
 * StartTorromexServiceOld holds the direct start sequence.
 */
public class StartTorromexService {
    private DeviceModel deviceModel;
    private Context appContext;

    /**
     * The push flag is stored before init runs, so init already sees it.
     */
    public StartTorromexService(String authToken, boolean allowedToShowPush, Context context) {
        DeviceModel.getInstance(context).setAllowedToShowPush(allowedToShowPush);
        new StartTorromexService(authToken, context);
    }

    public StartTorromexService(String authToken, Context context) {
        TorromexSDK.init(authToken, context);
    }

    /**
     * Components are re-enabled first, because stopTorromexService may have disabled the
     * receivers and services that the scheduling below relies on.
     */
    public void StartTorromexServiceOld(String authToken, Context context) {
        restartServices(context);

        this.appContext = context;
        this.deviceModel = DeviceModel.getInstance(context);

        // The error client is created only when the device model allows error reporting.
        if (this.deviceModel.shouldSendErrors()) {
            SentryHolder.createClient(SentryHolder.getDsn(), new AndroidSentryFactory(context.getApplicationContext()));
        }

        String torromex_id = this.deviceModel.getTorromex_id();

        SdkLog.log(1, "Initializing Torromex SDK. Torromex ID is: " + torromex_id);

        // Register the device on first run, otherwise refresh the auth token and push token
        if (torromex_id == null && this.deviceModel.getInstall_id() == null) {

            this.deviceModel.setAuth_token(authToken);

            new RegisterDevice(this.appContext).execute();

        }
        else {
            updateAuthToken(authToken);
            // getToken blocks while it waits on the network, so the push setup runs on its own
            // thread. Any failure there is logged, and the rest of start-up does not wait for it.
            Thread FCMPushThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i("TorromexSDK", "Initializing push service");
                    FirebaseApp.initializeApp(appContext.getApplicationContext());

                    try {
                        String tokenFetched = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                        SdkLog.log(1, "Torromex Push Token: " + tokenFetched);

                        // A null token is sent as "", so TorromexPushToken never receives null.
                        if (tokenFetched == null) {
                            tokenFetched = "";
                        }
                        new TorromexPushToken(appContext, tokenFetched).execute();

                    } catch (Exception e) {
                        Log.e("TorromexSDK", "Could not request push token here");
                        e.printStackTrace();
                    }
                }
            });
            FCMPushThread.start();
        }

        // Both fine and coarse location are required. On API 29 and above, background location is
        // also required, otherwise the scheduler is not started.
        if (checkPermission(this.appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkPermission(this.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= 29) {
                if ( checkPermission(this.appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    LocationScheduler.getInstance(this.appContext).start();
                } else {
                    Log.i("TorromexSDK", "Background location permission denied");
                }
            } else {
                LocationScheduler.getInstance(this.appContext).start();
            }
        }
        else
        {
            Log.i("TorromexSDK","Location permission denied");
        }

        updateSdkVersion(context);

        AliveManager.start(this.appContext);


        new PushEnabledTask(appContext).execute();


        new AdvertisingIdTask(appContext).execute();
    }

    /**
     * Below API 23, permissions are granted at install time, so this always reports granted there.
     * On API 23 and above, a null permission throws.
     */
    private int checkPermission(Context context, String permission) {
        int permissionValue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission == null) {
                throw new IllegalArgumentException("Permission is null");
            }
            permissionValue = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        } else {
            permissionValue = PackageManager.PERMISSION_GRANTED;
        }
        return permissionValue;
    }

    /**
     * The auth token must be non-null, or equals throws. The campaign is refreshed only when the
     * token actually changes.
     */
    private void updateAuthToken(String authToken) {
        if (!authToken.equals(this.deviceModel.getAuth_token())) {
            this.deviceModel.setAuth_token(authToken);
            new UpdateCampaign(this.appContext).execute();
        }
    }

    private void updateSdkVersion(Context context) {
        String sdkVersion = "4.0.4.0";
        String storedSdk_version = deviceModel.getStoredSdk_version();
        SdkLog.log(1, "Torromex SDK Update to: " + sdkVersion + " , from: " + storedSdk_version);

        // contains matches substrings, so "4.0.2." covers every 4.0.2.x build. The stored version
        // must be non-null here.
        if (storedSdk_version.contains("4.0.3.2") || storedSdk_version.contains("4.0.2.")) {
            SdkLog.log(1, "Torromex SDK Updating from 4.0.3.2");
            String partner_user_id = this.deviceModel.getPartner_user_id();
            if ( !partner_user_id.equals("") ) {
                SdkLog.log(1, "Torromex SDK Updating from 4.0.3.2, should resend Partner User ID");
                // The sync value is cleared before the resend, so UpdatePartnerUserId sees the id
                // as not yet sent.
                this.deviceModel.setPartnerUserIdSync("");
                new UpdatePartnerUserId(context, partner_user_id).execute();
            }
        }

        // Runs once per upgrade. It also runs when the stored version cannot be parsed, because
        // isNewerVersion returns true on error.
        if (isNewerVersion(sdkVersion, storedSdk_version))
        {
            DBManager_Geofence db_manager_geofence = DBManager_Geofence.getInstance(DBHelper_Geofence.getInstance(context));
            // The listener is set before the alter call so that it is in place when the call
            // completes. Resetting FSLastModifiedInsert to 0 makes UpdateGeofences fetch the full
            // set again into the altered table.
            db_manager_geofence.completionListener = new CompletionListener() {
                @Override
                public void onComplete() {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putLong("FSLastModifiedInsert", 0);
                    // commit is synchronous, so the reset is saved before UpdateGeofences starts.
                    editor.commit();

                    new UpdateGeofences(context).execute();
                }
            };
            db_manager_geofence.alterDBIfNeededWithCompletion();
            SecurePrefs.migratePreferences(context);
            new OsModelTask(context).execute();
            new SdkVersionTask(context).execute();
        }
    }

    private boolean isNewerVersion(String newVersion, String oldVersion) {
        try {
            newVersion = newVersion.replaceAll("[^\\d.]", "");
            newVersion = newVersion.replaceAll("^\\.", "");

            oldVersion = oldVersion.replaceAll("[^\\d.]", "");
            oldVersion = oldVersion.replaceAll("^\\.", "");


            while (newVersion.length() > 0) {
                String newSubVersion = newVersion;
                if (newSubVersion.contains(".")) {
                    newSubVersion = newSubVersion.substring(0, newSubVersion.indexOf("."));
                }

                String oldSubVersion = oldVersion;
                if (oldVersion.contains(".")) {
                    oldSubVersion = oldSubVersion.substring(0, oldSubVersion.indexOf("."));
                }

                // An empty or non-numeric part throws NumberFormatException, which the catch turns
                // into true.
                if (Integer.valueOf(newSubVersion) > Integer.valueOf(oldSubVersion)) {
                    return true;
                } else if (Integer.valueOf(oldSubVersion) > Integer.valueOf(newSubVersion)) {
                    return false;
                } else if (newVersion.contains(".")) {} // More parts left, continue
                else if  (oldSubVersion.equals(newSubVersion)){
                    return false;
                }

                // With no dot, indexOf gives -1, so substring(0) keeps the whole string. A shorter
                // old version therefore keeps comparing its last part.
                newVersion = newVersion.substring(newVersion.indexOf(".")+1, newVersion.length());
                oldVersion = oldVersion.substring(oldVersion.indexOf(".")+1, oldVersion.length());
            }
            return false;
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            return true;
        }
    }

    /**
     * Stops the schedulers, then disables every manifest component with DONT_KILL_APP so the
     * running process is not killed. restartServices keeps the same list and must stay in step
     * with it.
     */
    public static void stopTorromexService(Context context) {
        LocationScheduler.getInstance(context).stop();
        AliveManager.stop(context);

        try {
            List<ComponentName> recs = new ArrayList<>(Arrays.asList(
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

            // The job-scheduler components are included only on API 21 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ComponentName> recsServices = new ArrayList<>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),

                        new ComponentName(context, JobSchedulerService.class)
                ));
                recs.addAll(recsServices);
            }

            Log.i("TorromexSDK", "Stopping all " + recs.size() + " services");
            for (ComponentName rec : recs) {
                // Each component has its own try, so one failure does not leave the rest enabled.
                try {
                    context.getApplicationContext().getPackageManager()
                            .setComponentEnabledSetting(rec,
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                    PackageManager.DONT_KILL_APP);
                } catch (Exception e) {
                    // Skip components that cannot be changed
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enables only components currently marked DISABLED. Components in their default or enabled
     * state are left alone.
     */
    private static void restartServices(Context context) {
        try {
            List<ComponentName> recs = new ArrayList<>(Arrays.asList(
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ComponentName> recsServices = new ArrayList<>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),

                        new ComponentName(context, JobSchedulerService.class)
                ));
                recs.addAll(recsServices);
            }

            Log.i("TorromexSDK", "Restarting all " + recs.size() + " services");
            for (ComponentName rec : recs) {
                try {
                    if (context.getPackageManager().getComponentEnabledSetting(rec) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        context.getApplicationContext().getPackageManager()
                                .setComponentEnabledSetting(rec,
                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                        PackageManager.DONT_KILL_APP);
                    }
                } catch (Exception e) {
                    // Skip components that cannot be changed
                }
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not restart service: " + e.toString());
            e.printStackTrace();
        }
    }
}
