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

import com.torromex.flowsensesdk.Helpers.StringUtils;
import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

/**
 * The model of the device
 * It has information that's only needed at the device level
 */

public class DeviceModel {
     
    /**
     * getInstance keeps the application context. The constructor is public, so an instance built
     * directly keeps whatever context it is given.
     */
    private static DeviceModel instance = null;
    /**
     * sentPoints and registering live only in memory. Every new process starts them again at 0 and
     * false.
     */
    private int sentPoints = 0;
    private Context context;
    private boolean registering = false;
    private SharedPreferences sp;

    public static synchronized DeviceModel getInstance(Context context){
        if (instance == null){
            instance = new DeviceModel(context.getApplicationContext());
        }
        return instance;
    }

    public DeviceModel(Context context) {
        this.context = context;
    }

    /**
     * Reads the "torromex.api.key" meta-data entry from the manifest. Returns null when the entry
     * is absent or the lookup fails, including when there is no meta-data at all: bundle is then
     * null and getString throws inside the try.
     */
    private String readManifestApiKey() {
        String sdk_key;
        try {
            String packageName = context.getPackageName();
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            String key = "torromex.api.key";

            SdkLogger.log(1, "Manifest token read");
            sdk_key = bundle.getString(key);
        } catch (Exception e) {
            Log.i("TorromexSDK", "Authentication not provided in Manifest");
            Log.i("TorromexSDK", e.getMessage());
            sdk_key = null;
        }
        return sdk_key;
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
    
    public boolean getAd_enabled() {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("FSad_enabled", false);
    }

    public String getPartner_user_id() {
        return SharedPrefs.loadString("FSPartnerUserID", "", context);
    }

    public void setPartner_user_id(String partner_user_id) {
        SharedPrefs.moveStringPref("FSPartnerUserID", partner_user_id, context);
    }

    public void setPartnerUserIdSync(String partner_user_id) {
        SharedPrefs.saveStringNow("FSPartnerUserID", partner_user_id, context);
    }

    public String getTorromex_id() {
        // The null default is what isDeviceRegistered checks. A stored empty string still counts
        // as registered.
        return SharedPrefs.loadString("FSPersonaUUID",
                null, context);
    }

    public void setTorromex_id(String torromex_id) {
        SharedPrefs.moveStringPref("FSPersonaUUID", torromex_id, context);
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

    public boolean sentTokenToServer() {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("FSSentTokenToServer", false);
    }

    public void setSentTokenToServer(boolean value) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("FSSentTokenToServer", value);
        editor.apply();
    }

    public void setInstall_id(String install_id) {
        SharedPrefs.moveStringPref("FSDeviceUniqueID", install_id, context);
    }

    public void setPartner_id(String partner_id) {
        SharedPrefs.moveStringPref("FSPartnerUUID", partner_id, context);
    }

    public void setOs_device_id(String os_device_id) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setAdvertising_id(String advertising_id) {
        SharedPrefs.saveStringNow("FSAdvertisingID", advertising_id, context);
    }

    public void setOs_model(String os_model) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }
    public void setOs_version(Integer os_version) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("OSVersion", os_version);
        editor.apply();
    }

    public void setSdk_version(String sdk_version) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("FSStoredSDKVersion", sdk_version);
        editor.apply();
    }

    public void setApp_name(String app_name) { }

    public void setAuth_token(String auth_token) {
        SharedPrefs.moveStringPref("FSPartnerToken", auth_token, context);
    }

    public void setPush_token(String push_token) {
        SharedPrefs.moveStringPref("FSPushToken", push_token, context);
    }

    public void setIs_location_on(boolean is_location_on) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("FSIsLocationOn", is_location_on);
        editor.apply();
    }

    public void setCampaign_id(String campaign_id) {
        SharedPrefs.moveStringPref("FSCampaignID", campaign_id, context);
    }

    public void setPushEnabled(boolean pushEnabled) {
        SharedPrefs.saveBoolean("FSIsPushEnabled", pushEnabled, context);
    }

    public boolean getPushEnabled(){
        return SharedPrefs.loadBoolean("FSIsPushEnabled", false, context);
    }

    public String getInstall_id() {
        return SharedPrefs.loadString("FSDeviceUniqueID", null, context);
    }

    public String getPartner_id() {
        return SharedPrefs.loadString("FSPartnerUUID", null, context);
    }

    public String getOs_device_id() {
        return "";
    }

    public String getAdvertising_id() {
        return SharedPrefs.loadString("FSAdvertisingID", null, context);
    }

    public String getOs_model() {
        // Built from the running SDK level, not from storage; API 29 gives "Android_29".
        String model = "Android_" + Build.VERSION.SDK_INT;
        return model;
    }
    public Integer getOs_version() {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value wins. Until setOs_version is called, this falls back to the running SDK
        // level.
        return sp.getInt("OSVersion", Build.VERSION.SDK_INT);
    }

    public String getSdk_version() {
        return "5.0.7";
    }

    public String getStoredSdk_version() {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("FSStoredSDKVersion", "0.0.0.0");
    }

    public String getApp_name() {
        return context.getPackageName();
    }

    public String getAuth_token() {
        String partnerToken = "";

        // A valid manifest key always takes precedence over a stored partner token.
        String manifestKey = readManifestApiKey();

        if (! StringUtils.isValid(manifestKey)) {
            //if there is Manifest key, do not take other keys
            partnerToken = SharedPrefs.loadString(
                    "FSPartnerToken", partnerToken, context);
        } else {
            partnerToken = manifestKey;
        }

        SdkLogger.log(1, "Auth token loaded");

        // When neither source gives a valid token, this getter stops periodic location requests as
        // a side effect and returns "". Any call to it can therefore cancel scheduling.
        if (!StringUtils.isValid(partnerToken)) {
            SdkLogger.log(1, "Invalid auth token");
            //Stop sending periodic request if it's running
            LocationScheduler.getInstance(this.context).stop();
            return "";
        }
        return partnerToken;
    }

    public String getPush_token() {
        return SharedPrefs.loadString("FSPushToken", null, context);
    }

    public boolean is_location_on() {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("FSIsLocationOn", false);
    }

    public String getCampaign_id() {
        return SharedPrefs.loadString("FSCampaignID", null, context);
    }
    
    public void setAd_enabled(boolean ad_enabled) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("FSad_enabled", ad_enabled);
        editor.apply();
    }

    public void setInsideGeofence(String geofenceId){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Passing null removes the key. The readers below then see "" and report not inside any
        // geofence.
        editor.putString("FSInsideGeofence", geofenceId);
        editor.apply();
    }

    public boolean isInsideGeofence(){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        String geo = sp.getString("FSInsideGeofence","");
        // An empty id means not inside any geofence.
        if (geo.equals("")){
            return false;
        }
        else{
            return true;
        }
    }

    public String getGeofenceID(){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        String geo = sp.getString("FSInsideGeofence","");
        return geo;
    }

    public void setCheckInTime(Long time) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("FSCheckInFirst", time);
        editor.apply();
    }

    public void setStopSendingCheckIn(boolean value){
        Log.i("TorromexSDK","Setting stopSendingCheckIn to " + value);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("FSStopSendingCheckIn",value);
        editor.apply();
    }

    public Long getCheckInTime(){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("FSCheckInFirst", 0L);
    }

    public boolean stopSendingCheckIn(){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("FSStopSendingCheckIn",false);
    }
    
    public void increaseSentPoints(){
        this.sentPoints++;
    }

    public void resetSentPoints(){
        this.sentPoints = 0;
    }

    public int getSentPoints(){
        return this.sentPoints;
    }

    public boolean isInsideHome(){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        String placeId = sp.getString("FSInsideGeofence","");
        // True only for the exact id "home"; isInsideWork does the same for "work".
        return placeId.equals("home");
    }

    public boolean isInsideWork(){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        String placeId = sp.getString("FSInsideGeofence","");
        if (!placeId.equals("work")){
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Sending check-ins is allowed again, and the first check-in time goes back to 0.
     */
    public void resetCheckIn(){
        setStopSendingCheckIn(false);
        setCheckInTime(0l);
    }

    public boolean isAllowedToShowPush(){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so pushes may be shown until this is disabled.
        return sp.getBoolean("FSPush_Allowed", true);
    }

    public void setAllowedToShowPush(boolean value){
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("FSPush_Allowed", value);
        editor.apply();
    }

    public boolean shouldSendErrors() {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so errors are sent until this is disabled.
        return sp.getBoolean("FSSentryAllowed", true);
    }

    public void setShouldSendErrors(boolean value) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("FSSentryAllowed", value);
        editor.apply();
    }
    
    public String getAppVersion() {
        PackageInfo pInfo = readPackageInfo(this.context);
        String appVersionName = "";
        if (pInfo != null) {
            // versionName may itself be null. "" is returned only when the package info cannot be
            // read.
            appVersionName = pInfo.versionName;
        }
        return appVersionName;
    }
    
    private static PackageInfo readPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TorromexSDK", "Error getting package info.", e);
            return null;
        }
    }

    public void setIsDeviceRegistering(boolean registering){
        this.registering = registering;
    }
    public boolean isDeviceRegistering(){
        return this.registering;
    }

    public boolean isDeviceRegistered() {
        DeviceModel dm = DeviceModel.getInstance(context);
        // Registration is judged only by whether a persona id is stored.
        return dm.getTorromex_id() != null;
    }

    public void increaseAppUsage(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The count reads as 1 when nothing is stored, so the first increase writes 2.
        int used = getAppUsage(context);
        preferences.edit().putInt("FSAppUsage", used + 1).apply();

    }

    public int getAppUsage(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("FSAppUsage",1);

    }

}
