/*
 * Applies an in-app message config given as JSON text on a background thread, then triggers a
 * display check on the main thread. doInBackground parses the text, saves the update interval in
 * shared prefs, upserts each entry of the "include" array and deletes each id in the "delete"
 * array through the DBManager singleton. Each upsert and delete has its own catch, so one bad
 * entry does not stop the rest, while any other exception ends the remaining work. Every exception
 * is caught and null is returned, so onPostExecute still runs and calls verifyLaunchInAppsAndShow.
 */
package com.torromex.flowsensesdk.InAppMessages.Storage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.AppUsage.MonitorAppUsage;
import com.torromex.flowsensesdk.InAppMessages.InAppMessageBase;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class UpdateInAppConfigTask extends AsyncTask<String, Void, String> {

    private Context context;
    private final String configJson;

    public UpdateInAppConfigTask(Context context, String configJson) {
        this.context = context;
        this.configJson = configJson;

    }

    /**
     * Reads only the constructor's configJson and ignores the strings passed to execute. A null
     * configJson skips all storage work.
     */
    @Override
    protected String doInBackground(String... params) {
        if (configJson != null){
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<JsonObject>(){}.getType();
                // Text that is not a JSON object makes this throw, which the outer catch logs
                // before returning null.
                JsonObject inAppConfig = gson.fromJson(configJson, type);

                // Without the key, the stored interval is left as it was.
                if (inAppConfig.has("update_interval")){
                    try {
                        SharedPrefs.saveLong("FsInAppUpdateFreq", (long) inAppConfig.get("update_interval").getAsInt(), context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TorromexSDK", "Could not get In App Message update_interval");

                        // Fallback when the value is not readable as an int: 60 * 1000 * 20 =
                        // 1,200,000.
                        SharedPrefs.saveLong("FsInAppUpdateFreq", (long) (60 * 1000 * 20), context);
                    }
                }

                type = new TypeToken<List<DBManager.TorromexInAppHelper>>(){}.getType();
                // A missing "include" key gives null here, and the include loop below is skipped,
                // so the deletes still run.
                List<DBManager.TorromexInAppHelper> include = gson.fromJson(inAppConfig.get("include"), type);

                type = new TypeToken<List<String>>(){}.getType();
                List<String> delete = gson.fromJson(inAppConfig.get("delete"), type);

                if (include != null)
                    for (DBManager.TorromexInAppHelper inApp : include) {
                        try {
                            InAppDatabaseHelper open_helper = InAppDatabaseHelper.getInstance(context);
                            DBManager.getInstance(open_helper).upsertInApp(inApp);
                        } catch (Exception e) {
                            Log.e("TorromexSDK", e.toString());
                            e.printStackTrace();
                        }
                    }

                for (String inApp : delete) {
                    try {
                        InAppDatabaseHelper open_helper = InAppDatabaseHelper.getInstance(context);
                        DBManager.getInstance(open_helper).deleteInApp(inApp);
                    } catch (Exception e) {
                        Log.e("TorromexSDK", e.toString());
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Runs on the main thread and takes the application from MonitorAppUsage rather than
            // this task's context.
            InAppMessageBase.getInstance(MonitorAppUsage.getInstance().getApplication()).verifyLaunchInAppsAndShow();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not show message");
        }
    }
}
