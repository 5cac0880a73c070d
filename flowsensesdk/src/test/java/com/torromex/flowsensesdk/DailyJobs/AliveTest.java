/*
 * Runs the daily alive job's services directly against the test server. A registered device is
 * pinged by both the job service and the alarm service, and the ping refreshes push_enabled. A
 * device with only a token is registered by the job instead.
 */
package com.torromex.flowsensesdk.DailyJobs;

import android.content.Intent;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The daily alive job: AliveScheduler hands its work to AliveIntent (AliveAlarmIntent below 21). */
public class AliveTest extends SdkTestSupport {

    @Test
    public void aliveJobPingsARegisteredDeviceAndUpdatesPushEnabled() {
        register();
        String installId = DeviceModel.getInstance(app).getInstall_id();

        // false tells JobScheduler the work is already handed off. The call gets null parameters,
        // so the scheduler path must not read them.
        assertEquals(false, Robolectric.buildService(AliveScheduler.class).create().get().onStartJob(null));
        Robolectric.buildService(AliveIntent.class).create().get().onHandleWork(new Intent());
        idle();
        assertTrue(server.requestLog().contains("PUT /devices/" + installId + "/ping 200"));
        assertTrue(server.devices().get(installId).get("push_enabled").getAsBoolean());

        // The second ping may carry the same time, hence >= rather than >.
        long lastPing = server.devices().get(installId).get("last_ping").getAsLong();
        Robolectric.buildService(AliveAlarmIntent.class).create().get().onHandleIntent(new Intent());
        idle();
        assertTrue(server.devices().get(installId).get("last_ping").getAsLong() >= lastPing);
        // Exactly two successful pings: one from AliveIntent, one from AliveAlarmIntent.
        assertEquals(2, server.requestLog().stream().filter(r -> r.contains(installId + "/ping 200")).count());
    }

    @Test
    public void aliveJobRegistersADeviceThatIsNotRegisteredYet() {
        // Only a token is set and there is no registration, so the job must take the path that
        // registers the device.
        DeviceModel.getInstance(app).setAuth_token("test-token");
        int devices = server.devices().size();
        Robolectric.buildService(AliveIntent.class).create().get().onHandleWork(new Intent());
        idle();
        assertNotNull(DeviceModel.getInstance(app).getTorromex_id());
        assertEquals(devices + 1, server.devices().size());
    }
}
