/*
 * Starts a FetchInAppMessagesTask, passing it the stored last-update time, only when more than the
 * stored interval has passed since that time.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;

import com.torromex.flowsensesdk.Network.FetchInAppMessagesTask;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import java.util.Date;

public class TorromexAskInappMessages {

    public static void askForNewInappMessages(Context context) {
        long lastTimeInAppUpdated = SharedPrefs.loadLong("FsLastUpdateInapp", 0, context);
        Date date = new Date();
        long nowMillis = date.getTime();

        // The default is 1,200,000 ms (20 minutes). With no stored time, 0 is used, so the first
        // call fetches.
        long updateFrequency = SharedPrefs.loadLong("FsInAppUpdateFreq", 20*60*1000, context);

        if(nowMillis - lastTimeInAppUpdated > updateFrequency) {
            FetchInAppMessagesTask task = new FetchInAppMessagesTask(context, lastTimeInAppUpdated);
            task.execute();
        }
    }

}
