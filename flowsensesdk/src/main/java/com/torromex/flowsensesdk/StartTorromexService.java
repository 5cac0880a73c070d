package com.torromex.flowsensesdk;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.DBHelper.CompletionListener;
import com.torromex.flowsensesdk.DailyJobs.AliveAlarmIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveManager;
import com.torromex.flowsensesdk.DailyJobs.AliveIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveScheduler;
import com.torromex.flowsensesdk.payload.AdvertisingIdTask;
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
import com.torromex.flowsensesdk.LocationService.LocationProvider;
import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.DeviceRegistrationTask;
import com.torromex.flowsensesdk.Network.UpdateCampaignTask;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.Network.UpdateOsModelTask;
import com.torromex.flowsensesdk.Network.UpdatePartnerUserId;
import com.torromex.flowsensesdk.Network.UpdatePushEnabledTask;
import com.torromex.flowsensesdk.Network.UpdateSdkVersionTask;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.Receivers.AppUpgradeReceiver;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.torromex.flowsensesdk.Receivers.ConnectedToWifiReceiver;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry points for starting and stopping the SDK. The constructors hand off to TorromexSDK.init;
 * StartTorromexServiceOld holds the direct start sequence.
 * Fields are only assigned in StartTorromexServiceOld. The constructors leave them null, so the
 * private helpers that read them depend on that method having run first.
 */
@Deprecated
public class StartTorromexService {
    private Context appContext;
    private DeviceModel deviceModel;

    /**
     * The push flag is stored on the shared DeviceModel before init runs, so init sees the
     * caller's choice.
     */
    public StartTorromexService(String auth_token, boolean allowedToShowPush, Context context) {
        DeviceModel deviceModel = DeviceModel.getInstance(context);
        deviceModel.setAllowedToShowPush(allowedToShowPush);
        // The created instance is discarded. Only the init side effect of the other constructor
        // matters.
        new StartTorromexService(auth_token, context);
    }

    public StartTorromexService(String auth_token, Context context) {
        TorromexSDK.init(auth_token, context);
    }

    /**
     * Below Android M, permissions are granted at install time, so any permission counts as
     * granted there. The null check is only reached on M and later.
     */
    private int hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (permission == null) {
            throw new IllegalArgumentException("Permission is null");
        }
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    private void updateAuthToken(String auth_token) {
        // The campaign refresh runs only when the token actually changes, so repeated starts with
        // the same token send nothing.
        if (!auth_token.equals(deviceModel.getAuth_token())) {
            deviceModel.setAuth_token(auth_token);
            new UpdateCampaignTask(appContext).execute();
        }
    }

    private void migrateStoredSdk(Context context) {
        // Migration below runs only when this value is numerically newer than the stored version.
        String currentSdkVersion = "5.0.7";
        String previouslyStoredSdkVersion = deviceModel.getStoredSdk_version();
        SdkLogger.log(1, "Torromex SDK Update to: " + currentSdkVersion + " , from: " + previouslyStoredSdkVersion);
        // contains matches substrings, so "4.0.2." covers every 4.0.2.x build. The stored version
        // must be non-null here.
        if (previouslyStoredSdkVersion.contains("4.0.3.2") || previouslyStoredSdkVersion.contains("4.0.2.")) {
            SdkLogger.log(1, "Torromex SDK Updating from 4.0.3.2");
            String partner_user_id = deviceModel.getPartner_user_id();
            // An empty partner id means there is nothing to resend.
            if (!partner_user_id.equals("")) {
                SdkLogger.log(1, "Torromex SDK Updating from 4.0.3.2, should resend Partner User ID");
                // The sync marker is cleared before the task starts, so the id is treated as not
                // yet synced.
                deviceModel.setPartnerUserIdSync("");
                new UpdatePartnerUserId(context, partner_user_id).execute();
            }
        }
        if (isOlderVersion(currentSdkVersion, previouslyStoredSdkVersion)) {
            DBHelper_Geofence dbHelper = DBHelper_Geofence.getInstance(context);
            DBManager_Geofence dbManager = DBManager_Geofence.getInstance(dbHelper);
            // The listener is attached before alterDBIfNeededWithCompletion so it is in place when
            // the upgrade reports completion.
            dbManager.completionListener = new CompletionListener() {
                @Override
                public void onComplete() {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // The last-insert timestamp is reset to 0 before geofences are fetched again.
                    // commit, not apply, writes it synchronously so UpdateGeofences reads the new
                    // value.
                    editor.putLong("FSLastModifiedInsert", 0);
                    editor.commit();
                    new UpdateGeofences(context).execute();
                }
            };
            dbManager.alterDBIfNeededWithCompletion();
            SharedPrefs.migrate(context);
            new UpdateOsModelTask(context).execute();
            new UpdateSdkVersionTask(context).execute();
        }
    }

    private boolean isOlderVersion(String targetVersion, String storedVersion) {
        boolean toReturn = false;
        try {
            // Anything but digits and dots is stripped, then one leading dot, so "v5.0.7" compares
            // as "5.0.7".
            String target = targetVersion.replaceAll("[^\\d.]", "");
            target = target.replaceAll("^\\.", "");

            String stored = storedVersion.replaceAll("[^\\d.]", "");
            stored = stored.replaceAll("^\\.", "");

            while (target.length() > 0) {
                String targetCheck = target.contains(".") ? target.substring(0, target.indexOf(".")) : target;
                String storedCheck = stored.contains(".") ? stored.substring(0, stored.indexOf(".")) : stored;

                if (Integer.valueOf(targetCheck) > Integer.valueOf(storedCheck)) {
                    toReturn = true;
                    break;
                } else if (Integer.valueOf(storedCheck) > Integer.valueOf(targetCheck)) {
                    break;
                }

                if ((!target.contains(".") || !target.contains(".")) && storedCheck.equals(targetCheck)) {
                    break;
                } else {
                    // indexOf returns -1 when no dot is left, so substring(0) keeps the whole
                    // remaining component for the next round.
                    stored = stored.substring(stored.indexOf(".") + 1, stored.length());
                    target = target.substring(target.indexOf(".") + 1, target.length());
                }
            }
        } catch (Exception e) {
            // An empty or non-numeric part throws NumberFormatException, which the catch turns
            // into true.
            Log.e("TorromexSDK", e.toString());
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Scheduling is stopped before the components are disabled. DONT_KILL_APP keeps the host
     * process running while its components change state.
     */
    public static void stopTorromexService(Context context) {
        LocationScheduler.getInstance(context).stop();
        AliveManager.stop(context);
        try {
            List<ComponentName> components = new ArrayList<>(Arrays.asList(
                    new ComponentName(context, AppUpgradeReceiver.class),
                    new ComponentName(context, BootCompletedReceiver.class),
                    new ComponentName(context, ConnectedToWifiReceiver.class),
                    new ComponentName(context, NotificationDismissed.class),
                    new ComponentName(context, CheckInAlarmIntent.class),
                    new ComponentName(context, GeofenceBroadcastReceiver.class),
                    new ComponentName(context, GeofenceIntent.class),
                    new ComponentName(context, GetInstantLocation.class),
                    new ComponentName(context, LocationProvider.class),
                    new ComponentName(context, LocationIntent.class),
                    new ComponentName(context, AliveAlarmIntent.class),
                    new ComponentName(context, FSFirebaseService.class)
            ));
            // Job-based components are listed only from Lollipop on. This list must hold the same
            // set as restartServices, or a stopped component stays disabled after restart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                components.addAll(new ArrayList<>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                )));
            }
            Log.i("TorromexSDK", "Stopping all " + components.size() + " services");
            for (ComponentName thisService : components) {
                // Failures for single components are ignored
                try {
                    context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
                            thisService,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enables whatever stopTorromexService disabled.
     */
    private static void restartServices(Context context){
        try {
            List<ComponentName> components = new ArrayList<>(Arrays.asList(
                    new ComponentName(context, AppUpgradeReceiver.class),
                    new ComponentName(context, BootCompletedReceiver.class),
                    new ComponentName(context, ConnectedToWifiReceiver.class),
                    new ComponentName(context, NotificationDismissed.class),
                    new ComponentName(context, CheckInAlarmIntent.class),
                    new ComponentName(context, GeofenceBroadcastReceiver.class),
                    new ComponentName(context, GeofenceIntent.class),
                    new ComponentName(context, GetInstantLocation.class),
                    new ComponentName(context, LocationProvider.class),
                    new ComponentName(context, LocationIntent.class),
                    new ComponentName(context, AliveAlarmIntent.class),
                    new ComponentName(context, FSFirebaseService.class)
            ));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                components.addAll(new ArrayList<>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                )));
            }
            Log.i("TorromexSDK", "Restarting all " + components.size() + " services");
            for (ComponentName thisService : components) {
                // Failures for single components are ignored
                try {
                    int currentEnabledState = context.getPackageManager().getComponentEnabledSetting(thisService);
                    // Only components explicitly set to DISABLED are switched back. Those in the
                    // default state keep their manifest setting.
                    if (currentEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                        context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
                                thisService,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not restart service: " + e.toString());
            e.printStackTrace();
        }
    }

    public void StartTorromexServiceOld(String auth_token, Context context) {
        // Components must be enabled again before the scheduler and alarms below start using them.
        restartServices(context);

        appContext = context;
        deviceModel = DeviceModel.getInstance(context);

        deviceModel.shouldSendErrors();

        String torromex_id = deviceModel.getTorromex_id();
        SdkLogger.log(1, "Initializing Torromex SDK. Torromex ID is: " + torromex_id);
        // Registration happens only when neither a Torromex id nor an install id exists.
        // Otherwise the device is known and only the token is checked.
        if (torromex_id == null && deviceModel.getInstall_id() == null) {
            deviceModel.setAuth_token(auth_token);
            new DeviceRegistrationTask(appContext).execute();
        } else {
            //updates auth token in case user changed it
            updateAuthToken(auth_token);
        }

        // Both fine and coarse location are required. If either is missing, location scheduling is
        // skipped, but the rest of startup still runs.
        if (hasPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                hasPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TorromexSDK", "Location permission denied");
        } else {

            // From Android Q, periodic location also needs background permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (hasPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationScheduler.getInstance(appContext).start();
                } else {
                    Log.i("TorromexSDK", "Background location permission denied");
                }
            } else {
                LocationScheduler.getInstance(appContext).start();
            }

        }
        // Runs after deviceModel is assigned above, since migration reads the stored version from
        // it.
        migrateStoredSdk(context);

        AliveManager.start(appContext);

        //update on server if push notifications are enabled
        new UpdatePushEnabledTask(appContext).execute();

        new AdvertisingIdTask(appContext).execute();

    }
}
