package com.torromex.flowsensesdk.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.Helpers.StringUtils;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.torromex.flowsensesdk.storage.SecurePrefs;

/**
 * Device state is read from and written to preference keys on almost every call, not kept in
 * fields. Any instance therefore sees the same stored values, and they survive process restarts.
 */
public class DeviceModel
{
    private static DeviceModel instance;
    private SharedPreferences preferences;

    private String partnerUserId;
    private String partnerId = "";
    private String advertisingId = "";
    private String osDeviceId;
    private String osModel = "";
    private String sdkVersion = ""; // The version of the SDK being used
    private String appName; // The package name of the attached application
    private String installId = "";
    private String authToken;
    private String pushToken = "";
    private String campaignId = "";
    private Context context;
    private boolean isLocationOn = false;
    private boolean appUsageFlag = false;
    /**
     * sentPoints and registering live only in memory. Every new process starts them again at 0 and
     * false.
     */
    private int sentPoints = 0;
    private boolean registering = false;

    /**
     * The first caller's context is reduced to the application context, so later callers' contexts
     * are never used.
     */
    public static synchronized DeviceModel getInstance( Context context )
    {
        if( instance == null )
        {
            instance = new DeviceModel( context.getApplicationContext() );
        }
        return instance;
    }

    /**
     * An instance built here is not the one getInstance returns, but it still shares every stored
     * value because the keys are the same.
     */
    public DeviceModel( Context context )
    {
        this.authToken = null;
        this.partnerUserId = "";
        this.context = context;
    }

    /**
     * This stays false until setAd_enabled has stored a value.
     */
    public boolean getAd_enabled()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        return preferences.getBoolean("FSad_enabled", false);
    }

    public String getPartner_user_id()
    {
        return SecurePrefs.loadString("FSPartnerUserID", "", context );
    }

    public void setPartner_user_id(String partner_user_id)
    {
        SecurePrefs.storeString("FSPartnerUserID", partner_user_id, context );
    }

    public void setPartnerUserIdSync(String partner_user_id)
    {
        SecurePrefs.commitString("FSPartnerUserID", partner_user_id, context );
    }

    /**
     * This returns null until an id is stored, and isDeviceRegistered depends on that null.
     */
    public String getTorromex_id()
    {
        return SecurePrefs.loadString("FSPersonaUUID", null, context );
    }

    public void setTorromex_id(String torromex_id)
    {
        SecurePrefs.storeString("FSPersonaUUID", torromex_id, context );
    }

    public boolean sentTokenToServer()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        return preferences.getBoolean( "FSSentTokenToServer", false );
    }

    public void setSentTokenToServer( boolean newValue )
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean( "FSSentTokenToServer", newValue );
        editor.apply();
    }

    /**
     * The argument is stored under FSDeviceUniqueID, which getInstall_id reads back.
     */
    public void setInstall_id(String pushToken)
    {
        SecurePrefs.storeString("FSDeviceUniqueID", pushToken, context );
    }

    public void setPartner_id( String partner_id )
    {
        SecurePrefs.storeString("FSPartnerUUID", partner_id, context );
    }

    public void setOs_device_id(String os_device_id)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        this.osDeviceId = os_device_id;
    }

    public void setAdvertising_id(String advertising_id)
    {
        SecurePrefs.commitString("FSAdvertisingID", advertising_id, context );
    }

    public void setOs_model(String os_model)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        this.osModel = os_model;
    }

    /**
     * os_version must not be null, because it is unboxed for putInt.
     */
    public void setOs_version(Integer os_version)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("OSVersion", os_version);
        editor.apply();
    }

    public void setSdk_version(String sdk_version)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FSStoredSDKVersion", sdk_version);
        editor.apply();
    }

    public void setApp_name(String app_name)
    {
        this.appName = app_name;
    }

    public void setAuth_token(String auth_token)
    {
        SecurePrefs.storeString("FSPartnerToken", auth_token, context );
    }

    public void setPush_token(String push_token)
    {
        SecurePrefs.storeString("FSPushToken", push_token, context );
    }

    public void setIs_location_on(boolean is_location_on)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        this.isLocationOn = is_location_on;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSIsLocationOn", is_location_on);
        editor.apply();
    }

    public void setCampaign_id(String campaign_id)
    {
        SecurePrefs.storeString("FSCampaignID", campaign_id, context );
    }

    public void setPushEnabled(boolean newValue)
    {
        SecurePrefs.storeBoolean( "FSIsPushEnabled", newValue, context );
    }

    public boolean getPushEnabled()
    {
        return SecurePrefs.loadBoolean( "FSIsPushEnabled", false, context );
    }

    public String getInstall_id()
    {
        return SecurePrefs.loadString("FSDeviceUniqueID", null, context );
    }

    public String getPartner_id()
    {
        return SecurePrefs.loadString("FSPartnerUUID", null, context );
    }

    public String getOs_device_id()
    {
        return "";
    }

    public String getAdvertising_id()
    {
        return SecurePrefs.loadString("FSAdvertisingID",null, context);
    }

    public String getOs_model()
    {
        // The value is built from the running API level, for example API level 33 gives
        // "Android_33".
        return "Android_" + Build.VERSION.SDK_INT;
    }

    public Integer getOs_version()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        // This falls back to the running API level when nothing has been stored.
        return preferences.getInt("OSVersion", Build.VERSION.SDK_INT);
    }

    public String getSdk_version()
    {
        return "5.0.7";
    }

    public String getStoredSdk_version()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        return preferences.getString("FSStoredSDKVersion", "0.0.0.0");
    }

    public String getApp_name()
    {
        return context.getPackageName();
    }

    /**
     * This reads the "torromex.api.key" meta-data entry. Any exception, including one from a
     * manifest without meta-data, leads to null.
     */
    private String getManifestAuthToken()
    {
        try
        {
            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            SdkLog.log(1, "Manifest token found: " + (bundle.getString("torromex.api.key" ) != null) );
            return bundle.getString("torromex.api.key");
        }
        catch (Exception e)
        {
            Log.i("TorromexSDK", "Authentication not provided in Manifest");
            Log.i("TorromexSDK", e.getMessage());
            return null;
        }
    }

    /**
     * The manifest key always wins. Otherwise a legacy token is looked up, first as plain text and
     * then in the encrypted form that overrides it. The current secure value under FSPartnerToken
     * is preferred when it is non-empty; if it is empty, the legacy token is copied into it.
     */
    public String getAuth_token()
    {
        String authToken = getManifestAuthToken();
        if ( !StringUtils.isValid( authToken ) )
        {
            String oldToken = PreferenceManager.getDefaultSharedPreferences( context ).getString("FSPartnerToken", "");
            String encryptedOldToken = SecurePrefs.loadPartnerToken(context);
            if(encryptedOldToken != null && !encryptedOldToken.equals(""))
            {
                oldToken = encryptedOldToken;
            }
            String newToken = SecurePrefs.loadString("FSPartnerToken", "", context );
            if (! oldToken.equals("") )
            {
                // The plain-text copy is removed whenever a legacy token exists, even when the
                // secure store already holds a token.
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("FSPartnerToken").apply();
                if ( newToken.equals( "" ) )
                {
                    authToken = oldToken;
                    if ( StringUtils.isValid( authToken ) )
                    {
                        SecurePrefs.storeString("FSPartnerToken", authToken, context);
                    }
                }
                else
                {
                    authToken = newToken;
                }
            }
            else
            {
                authToken = newToken;
            }
        }
        SdkLog.log( 1, "Auth token loaded" );
        // Every call that ends without a valid token also stops the location scheduler.
        if ( !StringUtils.isValid( authToken ) )
        {
            SdkLog.log( 1, "Invalid auth token" );
            LocationScheduler.getInstance(context).stop();
            // Callers get "" rather than null when no valid token is found.
            authToken = "";
        }
        return authToken;
    }

    public String getPush_token()
    {
        return SecurePrefs.loadString("FSPushToken", null, context );
    }

    public boolean is_location_on()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        return preferences.getBoolean("FSIsLocationOn", false);
    }

    public String getCampaign_id()
    {
        return SecurePrefs.loadString("FSCampaignID", null, context );
    }

    public void setAd_enabled(boolean enabled)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSad_enabled", enabled);
        editor.apply();
    }

    public void setInsideGeofence(String id)
    {
        // Passing null removes the key, and the readers below then see "", which counts as outside
        // any geofence.
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FSInsideGeofence", id);
        editor.apply();
    }

    /**
     * Returns true if a geofence id is currently stored and false otherwise.
     */
    public boolean isInsideGeofence()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        String id = preferences.getString("FSInsideGeofence", "");
        if(id.equals(""))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the geofence id of the current geofence
     */
    public String getGeofenceID()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        return preferences.getString("FSInsideGeofence", "");
    }

    /**
     * This method stores the check in time.
     * @param miliseconds
     */
    public void setCheckInTime(Long miliseconds)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("FSCheckInFirst", miliseconds);
        editor.apply();
    }

    /**
     * This method sets whether check ins should stop being sent.
     * @param stopSending
     */
    public void setStopSendingCheckIn(boolean stopSending)
    {
        Log.i("TorromexSDK", "Setting stopSendingCheckIn to " + stopSending);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSStopSendingCheckIn", stopSending);
        editor.apply();
    }

    /**
     * Returns when to check in (in miliseconds).
     */
    public Long getCheckInTime(){
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        return preferences.getLong("FSCheckInFirst", 0);
    }

    /**
     * Returns a boolean indicating if we should stop sending check ins to the server.
     */
    public boolean stopSendingCheckIn(){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("FSStopSendingCheckIn", false);
    }

    /**
     * This method increases the total of sent devicePoints
     */
    public void increaseSentPoints()
    {
        // This counter lives only in memory and starts again at 0 in a new process.
        sentPoints++;
    }

    /**
     * This method resets the counter of sent devicePoints.
     */
    public void resetSentPoints()
    {
        sentPoints = 0;
    }

    /**
     * This method returns the total number of sent points.
     */
    public int getSentPoints()
    {
        return sentPoints;
    }

    /**
     * Method that checks if we're currently inside the "home" geofence.
     */
    public boolean isInsideHome()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //noinspection SimplifiableIfStatement
        if(preferences.getString("FSInsideGeofence", "").equals("home"))
        {
            return true;
        }
        return false;
    }

    /**
     * Method that checks if the device is currently inside the "work" geofence.
     */
    public boolean isInsideWork()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("FSInsideGeofence", "").equals("work");
    }

    /**
     * Method that re-enables sending check ins and sets the check in time to 0
     */
    public void resetCheckIn()
    {
        // These are two separate writes, so each value is persisted on its own.
        setStopSendingCheckIn(false);
        setCheckInTime(0L);
    }

    /**
     * This method returns a boolean indicating if the push notifications can be shown to the user.
     */
    public boolean isAllowedToShowPush()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        // Showing push is allowed until it is explicitly disabled.
        return preferences.getBoolean("FSPush_Allowed", true);
    }

    /**
     * This method sets if push notifications can be shown to the user.
     * @param allowed
     */
    public void setAllowedToShowPush(boolean allowed)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSPush_Allowed", allowed);
        editor.apply();
    }

    /**
     * This method returns true if the errors should be sent to Sentry, and false otherwise.
     */
    public boolean shouldSendErrors()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        // Sending errors is allowed until it is explicitly disabled.
        return preferences.getBoolean("FSSentryAllowed", true);
    }

    /**
     * This method sets if error messages can be sent to Sentry.
     * @param allowed a boolean indicating if permission to send SE was granted.
     */
    public void setShouldSendErrors(boolean allowed)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSSentryAllowed", allowed);
        editor.apply();
    }

    public String getAppVersion()
    {
        // This returns "" when package info cannot be read. versionName itself may still be null.
        String versionName = "";
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null)
            versionName = packageInfo.versionName;

        return versionName;
    }

    private static PackageInfo getPackageInfo( Context context )
    {
        try
        {
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            Log.e("TorromexSDK", "Error getting package info.", e);
        }
        return null;
    }

    public boolean isDeviceRegistered()
    {
        // Registration means only that FSPersonaUUID has been stored.
        return DeviceModel.getInstance( context ).getTorromex_id() != null;
    }

    /**
     * This reads through the passed context, not the stored one. It starts at 1, so the first
     * increaseAppUsage stores 2.
     */
    public int getAppUsage( Context context )
    {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
            return preferences.getInt( "FSAppUsage", 1 );

    }

    public void increaseAppUsage( Context context )
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        int currentValue = getAppUsage( context );
        currentValue++;
        sharedPref.edit().putInt( "FSAppUsage", currentValue ).apply();
    }

    /**
     * Function for setting if user wants to allow TorroMex to monitor if the application is alive
     * @param allow - boolean value for if the user wants to allow this or not
     */
    public void setAllowToMonitorActivity(boolean allow){
        SharedPrefs.saveBoolean("FSAllowedMonitoring",allow,context);
    }

    /**
     * Function for getting if user wants to allow TorroMex to monitor if the application is alive
     * @return boolean value for if the user wants to allow this or not
     */
    public boolean isAllowedToMonitorActivity(){
        // Defaults to true, so monitoring is allowed until it is set to false.
        return SharedPrefs.loadBoolean("FSAllowedMonitoring",true,context);
    }

    public String getEmail() {
        return SharedPrefs.loadString("FSEmail", "", context);
    }

    public void setEmail(String email) {
        SharedPrefs.moveStringPref("FSEmail", email, context);
    }

    public String getPhoneNumber() {
        return SharedPrefs.loadString("FSPhoneNumber", "", context);
    }

    public void setPhoneNumber(String phoneNumber) {
        SharedPrefs.moveStringPref("FSPhoneNumber", phoneNumber, context);
    }

    public void setIsDeviceRegistering(boolean registering){
        this.registering = registering;
    }
    public boolean isDeviceRegistering(){
        return this.registering;
    }
}
