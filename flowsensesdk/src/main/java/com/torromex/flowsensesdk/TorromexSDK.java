package com.torromex.flowsensesdk;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.torromex.flowsensesdk.AppUsage.MonitorAppUsage;
import com.torromex.flowsensesdk.DailyJobs.AliveAlarmIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveScheduler;
import com.torromex.flowsensesdk.DailyJobs.AliveManager;
import com.torromex.flowsensesdk.payload.AdvertisingIdTask;
import com.torromex.flowsensesdk.Helpers.PermissionUtils;
import com.torromex.flowsensesdk.Helpers.PushTokenUpdater;
import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.InAppMessages.TorromexInAppMessageCallbacks;
import com.torromex.flowsensesdk.KeyValues.KeyValuesManager;
import com.torromex.flowsensesdk.LocationService.CheckInAlarmIntent;
import com.torromex.flowsensesdk.LocationService.CheckInJobIntent;
import com.torromex.flowsensesdk.LocationService.CheckInScheduler;
import com.torromex.flowsensesdk.LocationService.GeofenceBroadcastReceiver;
import com.torromex.flowsensesdk.LocationService.GeofenceIntent;
import com.torromex.flowsensesdk.LocationService.GeofenceManager;
import com.torromex.flowsensesdk.LocationService.GetGeofencesJobIntent;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.LocationService.JobIntent;
import com.torromex.flowsensesdk.LocationService.JobSchedulerService;
import com.torromex.flowsensesdk.LocationService.LocationIntent;
import com.torromex.flowsensesdk.LocationService.LocationProvider;
import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.UpdatePartnerUserId;
import com.torromex.flowsensesdk.Network.DeviceRegistrationTask;
import com.torromex.flowsensesdk.Network.UpdateCampaignTask;
import com.torromex.flowsensesdk.Network.UpdateEmailTask;
import com.torromex.flowsensesdk.Network.UpdateOsModelTask;
import com.torromex.flowsensesdk.Network.UpdatePhoneNumberTask;
import com.torromex.flowsensesdk.Network.UpdatePushEnabledTask;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.Receivers.AppUpgradeReceiver;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.torromex.flowsensesdk.Receivers.ConnectedToWifiReceiver;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Main class used to interface with the SDK.
 */
public class TorromexSDK {
    /**
     * Created lazily under the class lock; the callback below is a separate static and is not
     * synchronized.
     */
    private static TorromexSDK instance;
    private static TorromexInAppMessageCallbacks inAppMessageCallback;

    public static synchronized TorromexSDK getInstance() {
        if (instance == null) {
            instance = new TorromexSDK();
        }
        return instance;
    }

    /**
     * The last caller wins, and null clears the callback.
     */
    public static void setInAppMessageCallback(TorromexInAppMessageCallbacks callback) {
        inAppMessageCallback = callback;
    }

    /**
     *
     * @return Callbacks used by this app
     */
    public static TorromexInAppMessageCallbacks getCallbacks() {
        // Returns null until setInAppMessageCallback has been called.
        return inAppMessageCallback;
    }

    /**
     * Enable or disable push notifications.
     * @param enabled True or false
     */
    public static void pushNotificationsEnabled(Context context, boolean enabled) {
        // Only stores the flag locally and commits it; nothing is sent to the server from here.
        saveKeyValue(context, "fs_push_enabled", enabled);
    }

    /**
     * Enable or disable SMS.
     * @param enabled True or false
     */
    public static void smsEnabled(Context context, boolean enabled) {
        saveKeyValue(context, "fs_sms_enabled", enabled);
    }

    /**
     * Enable or disable e-mail.
     * @param enabled True or false
     */
    public static void emailEnabled(Context context, boolean enabled) {
        saveKeyValue(context, "fs_email_enabled", enabled);
    }

    /**
     * Set notification channel name.
     * @param context Context
     * @param name Name of the channel
     */
    public static void createNotificationChannel(Context context, String name) {
        // The name is only stored here. The channel itself is not created in this method.
        KeyValuesManager keyValuesManager = new KeyValuesManager(context);
        keyValuesManager.setKeyValues("fs_notification_channel_name", name);
        keyValuesManager.commitChanges();
    }

    /**
     * Each call builds its own manager and commits one key at once, so separate calls never batch.
     */
    private static void saveKeyValue(Context context, String key, boolean value) {
        KeyValuesManager keyValuesManager = new KeyValuesManager(context);
        keyValuesManager.setKeyValues(key, value);
        keyValuesManager.commitChanges();
    }


    public static void updatePartnerUserId(String partnerUserId, Context context) {
        new UpdatePartnerUserId(context, partnerUserId).execute();
    }

    public static void updateEmail(String email, Context context) {
        new UpdateEmailTask(context, email).execute();
    }

    public static void updatePhoneNumber(String phoneNumber, Context context) {
        new UpdatePhoneNumberTask(context, phoneNumber).execute();
    }

    /**
     * Sends an event to Torromex server on the specified event name.
     * @param eventName Name of the event.
     * @param details Event data.
     */
    public static void sendEvent(String eventName, Map details, Context context) {
        InAppEvent inAppEvent = new InAppEvent();
        inAppEvent.SaveAndSendEvent(context, eventName, details);
    }

    /**
     * Sends an geolocalized event to Torromex server on the specified event name.
     * @param eventName Name of the event.
     * @param details Event data.
     */
    public static void sendGeolocalizedEvent(String eventName, Map details, Context context) {
        InAppEvent inAppEvent = new InAppEvent();
        inAppEvent.SaveAndSendGeolocalizedEvent(context, eventName, details);
    }

    /**
     * Initialize Torromex SDK.
     * @param app_token Token of the application.
     * @param app Application instance
     */
    public static void init(String app_token, Application app) {
        // The application context is passed on, so the SDK does not hold an activity context, and
        // usage monitoring is then attached to the Application.
        init(app_token, app.getApplicationContext());
        MonitorAppUsage.getInstance(app);
    }

    /**
     * Initialize Torromex SDK with option if SDK should monitor application activities.
     * @param app_token Token of the application.
     * @param app Application instance
     * @param allowedToMonitorActivity Value is false if SDK shouldn't monitor all activities, true otherwise
     */
    public static void init(String app_token, Application app, boolean allowedToMonitorActivity) {
        // The flag is stored before delegating, so it is already in place when init and
        // MonitorAppUsage run.
        DeviceModel.getInstance(app.getApplicationContext()).setAllowToMonitorActivity(allowedToMonitorActivity);
        TorromexSDK.init(app_token, app);
    }

    /**
     * Initialize Torromex SDK with option if SDK shows push notifications.
     * @param app_token Token of the application.
     * @param allowedToShowPush Value is false if SDK shouldn't show all Push notifications, true otherwise
     * @param context Context
     */
    public static void init(String app_token, boolean allowedToShowPush, Context context) {
        // The flag is stored before init runs, for the same reason as above.
        DeviceModel.getInstance(context).setAllowedToShowPush(allowedToShowPush);
        TorromexSDK.init(app_token, context);
    }

    /**
     * Initialize Torromex SDK.
     * @param app_token Token of the application.
     * @param context Context
     */
    public static void init(String app_token, Context context) {
        // This runs first, so components disabled by stopTorromexService are enabled again before
        // any work is scheduled; init therefore undoes a previous stop.
        restartServices(context);

        try {
            // Provider install failures are only logged, and init continues without them.
            ProviderInstaller.installIfNeeded(context);
            Log.i("TorromexSDK", "Trying to install new security provider.");
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("TorromexSDK", "Google Play Services is repairable.");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("TorromexSDK", "Google Play Services not available.");
        }

        DeviceModel deviceModel = DeviceModel.getInstance(context);

        reportErrorsIfNeeded(deviceModel, context);

        // A device without a torromex id gets the token and registration only. The ad id, OS
        // model, push token and push-enabled updates run only for a device that is already
        // registered.
        if(hasNoTorromexId(deviceModel)) {
            deviceModel.setAuth_token(app_token);

            new DeviceRegistrationTask(context).execute();
        } else {
            // app_token must not be null on this path, or the equals check throws.
            updateAuthToken(deviceModel, app_token, context);

            new AdvertisingIdTask(context).execute();
            new UpdateOsModelTask(context).execute();

            setupHelpers(context);

            new UpdatePushEnabledTask(context).execute();
        }

        // This runs on both the first-run path and the registered path.
        AliveManager.start(context);
    }

    public static boolean arePushNotificationsEnabled(Context context) {
        boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        // Below O there are no channels, so the app-wide switch decides. On O and above a channel
        // set to IMPORTANCE_NONE counts as disabled even when the app switch is on.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && areNotificationsEnabled) {
            String channel = "com.torromex.flowsensesdk.notif_channel";

            if (TextUtils.isEmpty(channel)) {
                return areNotificationsEnabled;
            }

            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A channel that was never created comes back null. The call below then throws,
                // and the catch falls back to the app-wide setting.
                NotificationChannel mChannel = nm.getNotificationChannel(channel);
                Log.i("TorromexSDK", "Channel importance: " + mChannel.getImportance());

                return mChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } catch (Exception e) {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
        }

        return areNotificationsEnabled;
    }


    private static void setupHelpers(Context context) {
        PushTokenUpdater.refreshPushToken(context);
    }

    private static void updateAuthToken(DeviceModel deviceModel, String app_token, Context context) {

        // The campaign refresh runs only when the token actually changed, so calling init
        // repeatedly with the same token sends nothing.
        if(!app_token.equals(deviceModel.getAuth_token())) {
            deviceModel.setAuth_token(app_token);

            new UpdateCampaignTask(context).execute();
        }

    }

    private static boolean hasNoTorromexId(DeviceModel deviceModel) {
        // A null id means the device has not been registered yet.
        return deviceModel.getTorromex_id() == null;
    }

    private static void reportErrorsIfNeeded(DeviceModel deviceModel, Context context) {
        deviceModel.shouldSendErrors();
    }

    private static void restartServices(Context context) {
        try {
            // This list must stay in step with the one in stopTorromexService. A component that
            // is disabled there but missing here stays disabled after init.
            List<ComponentName> services = new ArrayList<>(Arrays.asList(
                    // Receivers
                    new ComponentName(context, AppUpgradeReceiver.class),
                    new ComponentName(context, BootCompletedReceiver.class),
                    new ComponentName(context, ConnectedToWifiReceiver.class),
                    new ComponentName(context, NotificationDismissed.class),
                    // Check in
                    new ComponentName(context, CheckInAlarmIntent.class),
                    // Geofence
                    new ComponentName(context, GeofenceBroadcastReceiver.class),
                    new ComponentName(context, GeofenceIntent.class),
                    // Instant location
                    new ComponentName(context, GetInstantLocation.class),
                    // Location
                    new ComponentName(context, LocationProvider.class),
                    new ComponentName(context, LocationIntent.class),
                    // Alive intent
                    new ComponentName(context, AliveAlarmIntent.class),
                    // Firebase messages service
                    new ComponentName(context, FSFirebaseService.class)
                    ));

            // Job-based components are only added from Lollipop on, where JobScheduler exists.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Background jobs
                // Check in
                services.addAll(new ArrayList<>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        // Geofence
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        // Location
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                )));
            }

            Log.i("TorromexSDK", "Restarting all " + services.size() + " services");

            for (ComponentName service : services) {
                // Each component is handled on its own, so one failure does not skip the rest.
                try {
                    // Only an explicitly DISABLED component is changed. A component in DEFAULT
                    // state keeps its manifest setting. DONT_KILL_APP keeps the running app alive
                    // while the change is made.
                    if (context.getPackageManager().getComponentEnabledSetting(service) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
                                service,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
                        );
                    }
                } catch (Exception e2) {
                }
            }

        } catch (Exception e) {
            // This outer catch covers building the list; per-component errors are caught inside
            // the loop.
            Log.e("TorromexSDK", "Could not restart service: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The scheduler and alive detection are stopped first. Then every component is disabled, which
     * persists across reboots, so receivers such as the boot receiver do not restart work. Only
     * init enables them again.
     */
    public static void stopTorromexService(Context context) {
        LocationScheduler.getInstance(context).stop();
        AliveManager.stop(context);

        try {
            List<ComponentName> services = new ArrayList<>(Arrays.asList(
                    // Receivers
                    new ComponentName(context, AppUpgradeReceiver.class),
                    new ComponentName(context, BootCompletedReceiver.class),
                    new ComponentName(context, ConnectedToWifiReceiver.class),
                    new ComponentName(context, NotificationDismissed.class),
                    // Check in
                    new ComponentName(context, CheckInAlarmIntent.class),
                    // Geofence
                    new ComponentName(context, GeofenceBroadcastReceiver.class),
                    new ComponentName(context, GeofenceIntent.class),
                    // Instant location
                    new ComponentName(context, GetInstantLocation.class),
                    // Location
                    new ComponentName(context, LocationProvider.class),
                    new ComponentName(context, LocationIntent.class),
                    // Alive intent
                    new ComponentName(context, AliveAlarmIntent.class),
                    // Firebase messages service
                    new ComponentName(context, FSFirebaseService.class)
            ));

            // This list needs the same entries as restartServices; the order does not matter.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Background jobs
                // Check in
                services.addAll(new ArrayList<>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        // Geofence
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        // Location
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                )));
            }

            Log.i("TorromexSDK", "Stopping all " + services.size() + " services");

            for (ComponentName service : services) {
                try {
                    // The components are disabled without checking their current state, so calling
                    // this twice is harmless.
                    context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
                            service,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
                    );
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startMonitoringLocation(Context context) {
        // Either fine or coarse permission is enough to continue.
        if (PermissionUtils.checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionUtils.checkPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TorromexSDK", "Location permission denied");
        } else {
            // From Q on, background location is also required. Without it nothing starts and only
            // a log line is written.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (PermissionUtils.checkPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // When device location is switched off, nothing starts and no log line is
                    // written.
                    if (PermissionUtils.isLocationEnabled(context)) {
                        LocationScheduler.getInstance(context).start();
                    }
                } else {
                    Log.i("TorromexSDK", "Background location permission denied");
                }
            } else {
                if (PermissionUtils.isLocationEnabled(context)) {
                    LocationScheduler.getInstance(context).start();
                }
            }
        }
    }

    /**
     * Unlike stopTorromexService, this also removes registered geofences but leaves the SDK
     * components enabled.
     */
    public static void stopMonitoringLocation(Context context) {
        LocationScheduler.getInstance(context).stop();
        new GeofenceManager(context).removeGeofences();
    }
}
