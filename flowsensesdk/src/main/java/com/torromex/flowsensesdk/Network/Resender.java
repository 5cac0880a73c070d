/*
 * Restarts requests whose earlier attempts left a failure flag in shared preferences. Each flag
 * maps to the task that sends that value again, with string values read back from their resend
 * keys. retryFailedCampaign handles only the campaign update and is also consulted by CheckInTask
 * before it posts. resendFailedRequests walks every flag in turn, starting tasks without waiting
 * on one another, then optionally refreshes the advertising id and always commits pending
 * key-value changes.
 */
package com.torromex.flowsensesdk.Network;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.payload.AdvertisingIdTask;
import com.torromex.flowsensesdk.KeyValues.KeyValuesManager;
import com.torromex.flowsensesdk.PushNotification.FCM.TorromexPushToken;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

public class Resender {


    /**
     * Retries the last failed campaign update. Returns true if a retry was started.
     */
    public static boolean retryFailedCampaign(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        //UpdateCampaign
        if(prefs.getBoolean("FSFailedUpdateCampaign", false)){
            new UpdateCampaignTask(context).execute();
            return true;
        }
        return false;
    }

    /**
     * Checks for failed requests and re-sends them.
     *
     * @param fastRetry whether to also run {@link AdvertisingIdTask}
     */
    public void resendFailedRequests(Context context, boolean fastRetry){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


        //PartnerUserID
        if(SharedPrefs.loadBoolean("FSFailedPartnerUserID", false, context))
        {
            String lastResentPUID = SharedPrefs.loadString("FSPUIDResend", null, context);
            // A failure flag without a stored value skips the resend but leaves the flag set, so
            // each later pass checks again.
            if(lastResentPUID != null){
                new UpdatePartnerUserId(context, lastResentPUID).execute();
            }
        }

        //Email
        if(SharedPrefs.loadBoolean("FSFailedEmail", false, context)){
            String lastResentEmail = SharedPrefs.loadString("FSEmailResend", null, context);
            if(lastResentEmail != null){
                new UpdateEmailTask(context, lastResentEmail).execute();
            }
        }

        //Phone Number
        if(SharedPrefs.loadBoolean("FSFailedPhoneNumber", false, context)){
            String lastResentPhone = SharedPrefs.loadString("FSPhoneNumberResend", null, context);
            if(lastResentPhone != null){
                new UpdatePhoneNumberTask(context, lastResentPhone).execute();
            }
        }

        //UpdateOSModel
        if(prefs.getBoolean("FSFailedOSVersion", false)){
            new UpdateOsModelTask(context).execute();
        }

        //UpdateSDKVersion
        if(prefs.getBoolean("FSFailedSDKVersion", false)){
            new UpdateSdkVersionTask(context).execute();
        }

        //PushToken
        if(prefs.getBoolean("FSFailedPushToken", false)){
            String pushToken = SharedPrefs.loadString("FSPTResend", "", context);
            // An empty stored token cannot be sent; the flag is written true again rather than
            // cleared.
            if(!pushToken.equals("")){
                new TorromexPushToken(context, pushToken).execute();
            }else{
                //set flag to try again
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("FSFailedPushToken", true);
                editor.apply();
            }
        }

        //UpdateCampaign
        if(prefs.getBoolean("FSFailedUpdateCampaign", false)){
            new UpdateCampaignTask(context).execute();
        }

        //Update LocationOn
        if(prefs.getBoolean("FSFailedUpdateLocationOn", false)){
            // Resends the on/off value saved with the failure, false when none was saved.
            boolean lastUpdateFlag = prefs.getBoolean("FSLocationOnResend", false);
            new UpdateLocationOnTask(context, lastUpdateFlag).execute();
        }

        //UpdateAppVersion
        if(prefs.getBoolean("FSFailedAppVersion", false)){
            new UpdateAppVersionTask(context).execute();
        }

        if(fastRetry) {
            new AdvertisingIdTask(context).execute();
        }


        // Runs on every call, whether or not any flag was set.
        new KeyValuesManager(context).commitChanges();


    }

}
