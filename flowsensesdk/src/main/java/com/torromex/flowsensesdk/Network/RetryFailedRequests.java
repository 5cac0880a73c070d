/*
 * Replays requests that failed earlier, using failure flags written by the individual update
 * tasks. Each set flag starts its matching async task, and that task rewrites the flag from its
 * own response. The advertising-id task, the key-value commit and the stored error events run on
 * every call regardless of flags. The tasks are started one after another without waiting, so they
 * may finish in any order.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.KeyValues.KeyValuesManager;
import com.torromex.flowsensesdk.PushNotification.FCM.TorromexPushToken;
import com.torromex.flowsensesdk.payload.AdvertisingIdTask;
import com.torromex.flowsensesdk.storage.SecurePrefs;
import com.torromex.flowsensesdk.errors.ErrorLogger;

public class RetryFailedRequests {

    public void resendFailedRequests(Context context){
        // Most flags live in the default preferences. The partner user id flag and the saved
        // resend values come from SecurePrefs, so each value must be read from the store its
        // writer uses.
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean failedPartnerUserID = SecurePrefs.loadBoolean("FSFailedPartnerUserID", false, context);
        if(failedPartnerUserID){
            String puid = SecurePrefs.loadString("FSPUIDResend", null, context);
            // A set flag with no saved id starts nothing and leaves the flag set.
            if(puid != null) {
                UpdatePartnerUserId updatePartnerUserId = new UpdatePartnerUserId(context, puid);
                updatePartnerUserId.execute(new Object[0]);
            }
        }

        boolean failedOSVersion = appSharedPrefs.getBoolean("FSFailedOSVersion", false);
        if(failedOSVersion){
            UpdateOsModelTask osModelTask = new UpdateOsModelTask(context);
            osModelTask.execute(new Object[0]);
        }

        boolean failedSdkVersion = appSharedPrefs.getBoolean("FSFailedSDKVersion", false);
        if(failedSdkVersion){
            UpdateSdkVersionTask sdkVersionTask = new UpdateSdkVersionTask(context);
            sdkVersionTask.execute(new Object[0]);
        }

        boolean failedPushToken = appSharedPrefs.getBoolean("FSFailedPushToken", false);
        if(failedPushToken){
            // The token to resend is the one saved under FSPTResend; an empty value means there is
            // nothing to send.
            String token = SecurePrefs.loadString("FSPTResend", "", context);
            if(!(token.equals(""))){
                TorromexPushToken torromexPushToken = new TorromexPushToken(context, token);
                torromexPushToken.execute(new Object[0]);
            }else{
                SharedPreferences.Editor editor = appSharedPrefs.edit();
                editor.putBoolean("FSFailedPushToken", true);
                editor.apply();
            }
        }

        boolean failedCampaignUpdate = appSharedPrefs.getBoolean("FSFailedUpdateCampaign", false);
        if(failedCampaignUpdate){
            UpdateCampaign updateCamapign = new UpdateCampaign(context);
            updateCamapign.execute(new Object[0]);
        }

        boolean failedLocationUpdate = appSharedPrefs.getBoolean("FSFailedUpdateLocationOn", false);
        if(failedLocationUpdate){
            // Resends the saved location setting, and falls back to off if none was stored.
            boolean locationOn = appSharedPrefs.getBoolean("FSLocationOnResend", false);
            UpdateLocationOnTask locationOnTask = new UpdateLocationOnTask(context, locationOn);
            locationOnTask.execute();
        }

        boolean failedAppVersion = appSharedPrefs.getBoolean("FSFailedAppVersion", false);
        if(failedAppVersion){
            UpdateAppVersion updateAppVersion = new UpdateAppVersion(context);
            updateAppVersion.execute(new Object[0]);
        }

        // Not gated by any flag, so it runs every time this method is called.
        AdvertisingIdTask advertisingIdTask = new AdvertisingIdTask(context);
        advertisingIdTask.execute(new Void[0]);

        KeyValuesManager keyValuesManager = new KeyValuesManager(context);
        keyValuesManager.commitChanges();

        ErrorLogger.sendStoredEvents(context);
    }

    /**
     * Starts only the campaign retry. It returns true exactly when an UpdateCampaign task was
     * started, and false when the flag was clear.
     */
    public static boolean retryCampaignUpdateIfFailed(Context context){
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean failedCampaignUpdate = appSharedPrefs.getBoolean("FSFailedUpdateCampaign", false);
        if(failedCampaignUpdate){
            UpdateCampaign updateCamapign = new UpdateCampaign(context);
            updateCamapign.execute(new Object[0]);
            return true;
        }else{
            return false;
        }
    }

}
