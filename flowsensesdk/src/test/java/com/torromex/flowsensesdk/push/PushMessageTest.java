/*
 * Sends push payloads through push() or deliver() from PushTestSupport and checks what each
 * payload type does. Type 0 is shown, tracked and deduplicated. Types 6 and 5 block and unblock
 * display. Types 1 to 4 sync geofences, and 8 and 9 switch error reporting. Types 667 and 666
 * start and stop the location job, and 668 stops the SDK. A push the SDK does not claim is handed
 * to the host receiver instead. Results are read from the notification manager, analytics events,
 * the server's request log, the geofence table and the job scheduler.
 */
package com.torromex.flowsensesdk.push;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.PushNotification.IntermediateActivity;
import com.torromex.flowsensesdk.PushNotification.ShowNotification_fs;
import com.torromex.flowsensesdk.PushNotification.TorromexPushService;
import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push reaching FSFirebaseService.onMessageReceived and TorromexHandlePush. */
public class PushMessageTest extends PushTestSupport {

    @Test
    public void torromexPushIsPostedAndTracked() throws Exception {
        // A local HTTP server on a free port returns a 7-pixel-wide PNG for every path, so the big
        // picture has a real source. It is stopped in finally, and the notification is checked
        // only after that, so push() must already have finished the download.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            byte[] body = png(7);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        images.start();
        try {
            register();
            push("{\"type\":0,\"push_uuid\":\"u-1\",\"actionButtons\":[{\"id\":\"b1\",\"text\":\"Open\"}]}",
                    "title", "Hello", "small_message", "World", "big_message", "All the news",
                    "channel_name", "News", "channel_id", "news",
                    "push_image_url", "http://127.0.0.1:" + images.getAddress().getPort() + "/big.png");
        } finally {
            images.stop(0);
        }

        Notification n = onlyNotification();
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("news", n.getChannelId());
        assertEquals("News", notificationManager().getNotificationChannel("news").getName());
        assertEquals(R.drawable.ic_default_notification_fs, n.getSmallIcon().getResId());
        // A width of 7 shows the downloaded image was used as the big picture.
        assertEquals(7, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("All the news", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("Open", n.actions[0].title.toString());
        // Button taps route through IntermediateActivity. The swipe-dismiss intent targets
        // NotificationDismissed and carries the push UUID.
        assertEquals(IntermediateActivity.class.getName(), saved(n.actions[0].actionIntent).getComponent().getClassName());
        Intent dismiss = saved(n.deleteIntent);
        assertEquals(NotificationDismissed.class.getName(), dismiss.getComponent().getClassName());
        assertEquals("u-1", dismiss.getStringExtra("push_uuid"));

        List<JsonObject> arrived = events("push_analytics", "push_arrived");
        assertEquals(1, arrived.size());
        assertEquals("u-1", arrived.get(0).get("push_uuid").getAsString());
        // The type is recorded as the string "0".
        assertEquals("0", arrived.get(0).get("type").getAsString());
    }

    /** An app that names no icon and declares no meta-data still gets its push, with the SDK's icon. */
    @Test
    public void pushWithoutIconOrMetaDataShowsWithTheSdkIcon() {
        register();
        // Removing the application meta-data forces the SDK to fall back to its own default small
        // icon.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        push("{\"type\":0,\"push_uuid\":\"u-9\"}", "title", "Plain");
        assertEquals(R.drawable.ic_default_notification_fs, onlyNotification().getSmallIcon().getResId());
    }

    /**
     * A host-built notification whose big picture server never answers gives the download up
     * after its timeouts and shows the text. The download runs on a background thread here.
     */
    @Test
    public void bigPictureFromAServerThatNeverAnswersIsGivenUp() throws Exception {
        register();
        // The socket accepts connections (backlog 10) but never reads or answers, so the download
        // waits until its timeouts fire.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The AsyncTask runs on a real background thread here, so the test polls for the
            // result.
            ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
            new ShowNotification_fs(app, "Deals", "Today only", "", "All deals end today", "", "",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/big.jpg", "", "u-silent", null, "", "", null, null, "", null, null).execute();
            // The loop polls up to 200 times at 100 ms each, about 20 seconds in all. Each pass
            // idles so a result posted to the main looper gets shown. If nothing appears,
            // onlyNotification fails.
            for (int i = 0; i < 200 && notifications().isEmpty(); i++) {
                Thread.sleep(100);
                idle();
            }
        }
        assertNull(onlyNotification().extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void repeatedPushUuidIsDroppedForADay() {
        register();
        String data = "{\"type\":0,\"push_uuid\":\"u-2\"}";
        push(data, "title", "Once");
        // The second push with the same UUID is dropped: still one notification and one arrived
        // event.
        push(data, "title", "Once");
        assertEquals(1, notifications().size());
        assertEquals(1, events("push_analytics", "push_arrived").size());

        // The first arrival, as stored, now lies a day and a minute back.
        long dayAgo = System.currentTimeMillis() - Duration.ofHours(24).plusMinutes(1).toMillis();
        SharedPrefs.moveStringPref("push_received", "{\"u-2\":" + dayAgo + "}", app);
        push(data, "title", "Once");
        assertEquals(2, notifications().size());
        assertEquals(2, events("push_analytics", "push_arrived").size());
    }

    @Test
    public void pushNotAllowedShowsNothingUntilAllowedAgain() {
        register();
        // The control pushes (types 6 and 5) carry no title and show nothing themselves. The type
        // 0 push sent between them stays hidden.
        push("{\"type\":6,\"push_uuid\":\"u-3\"}");
        push("{\"type\":0,\"push_uuid\":\"u-4\"}", "title", "Hidden");
        assertEquals(0, notifications().size());

        push("{\"type\":5,\"push_uuid\":\"u-5\"}");
        push("{\"type\":0,\"push_uuid\":\"u-6\"}", "title", "Shown");
        assertEquals("Shown", onlyNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void otherPushIsNeitherShownNorTrackedButHandedToTheHostReceiver() {
        register();
        TorromexPushService.getInstance().setReceiverClassname("com.example.host.PushReceiver", app);
        Bundle bundle = new Bundle();
        bundle.putString("title", "From another sender");
        bundle.putString("data", "{\"type\":0,\"push_uuid\":\"u-7\"}");
        // The payload looks like a type 0 push, but handed over this way it is not shown or
        // tracked. The host receiver gets it with its extras.
        deliver(bundle);

        assertEquals(0, notifications().size());
        assertEquals(0, events("push_analytics", "push_arrived").size());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.host.PushReceiver", broadcast.getComponent().getClassName());
        assertEquals("From another sender", broadcast.getStringExtra("title"));
    }

    @Test
    public void geofencePushesSyncWithTheServer() {
        register();
        // Built the same way LocationTestBase.requests builds its lines. Matching is exact in
        // count().
        String fences = "GET /devices/" + DeviceModel.getInstance(app).getInstall_id() + "/geofences 200";
        String deleted = "GET /devices/" + DeviceModel.getInstance(app).getInstall_id() + "/geofences/deleted 200";

        // Type 2 fetches fences only. The table then holds the 3 fences the test server returns.
        // Type 3 fetches deleted fences only, and type 1 fetches both.
        push("{\"type\":2,\"push_uuid\":\"g-2\"}");
        assertEquals(1, count(fences));
        assertEquals(0, count(deleted));
        assertEquals(3, fenceRows());

        push("{\"type\":3,\"push_uuid\":\"g-3\"}");
        assertEquals(1, count(fences));
        assertEquals(1, count(deleted));

        push("{\"type\":1,\"push_uuid\":\"g-1\"}");
        assertEquals(2, count(fences));
        assertEquals(2, count(deleted));

        // Type 4 starts again from an empty table and from no last-modified mark.
        ContentValues stale = new ContentValues();
        stale.put("id", "stale");
        stale.put("action", "visit");
        // A row the server never sent and a far-future last-modified mark. After type 4 the table
        // holds only the 3 server rows again, so "stale" is gone.
        db().insert(DBHelper_Geofence.getTabelaGeofences(), null, stale);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("FSLastModifiedInsert", Long.MAX_VALUE / 2).apply();
        push("{\"type\":4,\"push_uuid\":\"g-4\"}");
        assertEquals(3, count(fences));
        assertEquals(3, fenceRows());
    }

    @Test
    public void errorReportingFollowsTypes8And9() {
        register();
        push("{\"type\":9,\"push_uuid\":\"e-9\"}");
        // Type 9 turns error reporting off and type 8 turns it back on.
        assertFalse(DeviceModel.getInstance(app).shouldSendErrors());
        push("{\"type\":8,\"push_uuid\":\"e-8\"}");
        assertTrue(DeviceModel.getInstance(app).shouldSendErrors());
    }

    @Test
    public void locationPushesStartAndStopTheLocationJob() {
        register();
        // Fine and background permissions are granted and location is on, so the start is not
        // refused for the reasons MonitoringTest covers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        assertEquals(null, jobs.getPendingJob(53454));
        push("{\"type\":667,\"push_uuid\":\"l-667\"}");
        assertNotNull(jobs.getPendingJob(53454));
        push("{\"type\":666,\"push_uuid\":\"l-666\"}");
        assertEquals(null, jobs.getPendingJob(53454));
    }

    @Test
    public void type668StopsTheSdk() {
        register();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // register() leaves job 55555 pending. Type 668 cancels it and disables the
        // FSFirebaseService component.
        assertNotNull(jobs.getPendingJob(55555));

        push("{\"type\":668,\"push_uuid\":\"s-668\"}");
        assertEquals(null, jobs.getPendingJob(55555));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, FSFirebaseService.class)));
    }

    private int count(String line) {
        int n = 0;
        // Counts exact matches only, so requests with another status code are not counted.
        for (String request : server.requestLog()) if (request.equals(line)) n++;
        return n;
    }

    private SQLiteDatabase db() {
        return DBHelper_Geofence.getInstance(app).getWritableDatabase();
    }

    private long fenceRows() {
        // Counts every row in the fence table, whatever its id.
        return DatabaseUtils.queryNumEntries(db(), DBHelper_Geofence.getTabelaGeofences());
    }
}
