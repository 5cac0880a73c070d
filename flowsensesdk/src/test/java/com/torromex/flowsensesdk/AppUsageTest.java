/*
 * Drives activity lifecycles under Robolectric to check that the SDK opens a session on foreground
 * and closes it on background, and that its events, usage counter and requests follow. Each test
 * takes counts before the lifecycle step and asserts only on the difference, so events from setup
 * do not skew the result.
 */
package com.torromex.flowsensesdk;

import android.app.Activity;
import android.content.Context;

import com.torromex.flowsensesdk.AppUsage.MonitorAppUsage;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Sessions seen through the host's activities. */
public class AppUsageTest extends SdkTestSupport {

    /**
     * Counts stored inapp_analytics events with this name, through the SdkTestSupport helper.
     */
    private long recorded(String eventName) {
        return events("inapp_analytics", eventName).size();
    }

    private long requests(String path) {
        // Counts logged request lines that contain the path; the lines also carry the status code,
        // as the geofences check with " 200" relies on.
        return server.requestLog().stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void foregroundOpensASessionAndBackgroundClosesIt() {
        grantLocation();
        register();
        String installId = DeviceModel.getInstance(app).getInstall_id();
        long fetches = requests(installId + "/inapp_messages");
        // Zeroes the stored time of the last in-app update, so the foreground below is expected to
        // fetch in-app messages once more.
        SharedPrefs.saveLong("FsLastUpdateInapp", 0, app);
        long foregrounds = recorded("fsAppForegrounded");
        long sessions = recorded("fsLastSessionTime");

        // setup() takes the activity through create, start and resume, which counts as the app
        // coming to the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idle();
        String session = SharedPrefs.loadString("fsSessionId", "", app);
        assertNotEquals("", session);
        assertFalse(MonitorAppUsage.getInstance().isBackground());
        assertEquals(foregrounds + 1, recorded("fsAppForegrounded"));
        // The usage counter must read exactly 2 after this foreground.
        assertEquals(2, DeviceModel.getInstance(app).getAppUsage(app));
        assertEquals(fetches + 1, requests(installId + "/inapp_messages"));
        assertTrue(requests(installId + "/geofences 200") > 0);

        // Pausing and stopping the only activity sends the app to the background, which is
        // expected to record fsLastSessionTime.
        activity.pause().stop();
        idle();
        assertEquals(sessions + 1, recorded("fsLastSessionTime"));
        assertTrue(MonitorAppUsage.getInstance().isBackground());
    }

    @Test
    public void noSessionEventsWhenTheHostForbidsMonitoring() {
        // The third argument false is the host forbidding monitoring, so no lifecycle step after
        // it may add session events.
        TorromexSDK.init("test-token", app, false);
        idle();
        long foregrounds = recorded("fsAppForegrounded");
        long sessions = recorded("fsLastSessionTime");
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        idle();
        assertEquals(foregrounds, recorded("fsAppForegrounded"));
        assertEquals(sessions, recorded("fsLastSessionTime"));
    }

    @Test
    @Config(application = TorromexApplication.class)
    public void hostApplicationClassSeesSessionsToo() {
        TorromexSDK.init("test-token", (Context) app);
        idle();
        long foregrounds = recorded("fsAppForegrounded");
        Robolectric.buildActivity(Activity.class).setup();
        idle();
        assertEquals(foregrounds + 1, recorded("fsAppForegrounded"));
    }
}
