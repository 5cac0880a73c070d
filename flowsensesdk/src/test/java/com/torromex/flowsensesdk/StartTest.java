/*
 * Checks how the SDK's start entry points register a device with the server and what they leave
 * behind: the ids stored in DeviceModel, the scheduled jobs and the enabled state of
 * BootCompletedReceiver. Each test starts from the fresh SDK that SdkTestSupport prepares, then
 * calls init, a variant of it or the older StartTorromexService. It idles the main looper before
 * reading results.
 */
package com.torromex.flowsensesdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends SdkTestSupport {

    /**
     * Ids of the jobs pending in this Application's JobScheduler; 55555 is pending after init, and
     * 53454 after startMonitoringLocation.
     */
    private List<Integer> pendingJobs() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return jobs.getAllPendingJobs().stream().map(JobInfo::getId).collect(Collectors.toList());
    }

    private int state(Class<?> component) {
        // Returns PackageManager's enabled-state constant for the component, for example
        // COMPONENT_ENABLED_STATE_DISABLED after stopTorromexService.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    @Test
    public void initRegistersNewDeviceAndStoresItsIds() {
        register();

        DeviceModel device = DeviceModel.getInstance(app);
        // The server keys devices by install id, so null here means the registration never reached
        // it.
        JsonObject registered = server.devices().get(device.getInstall_id());
        assertNotNull(registered);
        assertEquals(registered.get("torromex_uuid").getAsString(), device.getTorromex_id());
        // The expected partner and campaign are those of the data file the server was started
        // with.
        assertEquals("partner-0001", device.getPartner_id());
        assertEquals("campaign-0001", device.getCampaign_id());
        assertTrue(pendingJobs().contains(55555));
    }

    @Test
    public void registeredDeviceUpdatesItsCampaignOnlyWhenTheTokenChanged() {
        register();
        DeviceModel device = DeviceModel.getInstance(app);
        JsonObject onServer = server.devices().get(device.getInstall_id());
        // Changes the campaign only on the server, so the next init shows whether the SDK fetches
        // it again.
        onServer.addProperty("campaign_uuid", "campaign-0002");

        TorromexSDK.init("test-token", app);
        idle();
        // With the same token, the stored campaign stays the old one even though the server's has
        // changed.
        assertEquals("campaign-0001", device.getCampaign_id());
        assertTrue(onServer.get("push_enabled").getAsBoolean());

        TorromexSDK.init("new-token", app);
        idle();
        // A new token makes the SDK take the server's current campaign and store the new token.
        assertEquals("campaign-0002", device.getCampaign_id());
        assertEquals("new-token", device.getAuth_token());
    }

    @Test
    public void flagVariantsStoreTheirChoiceBeforeStarting() {
        // Both argument orders of the boolean overload are called; both flags must end up false,
        // and a torromex id shows that registration still ran.
        TorromexSDK.init("test-token", app, false);
        TorromexSDK.init("test-token", false, app);
        idle();

        DeviceModel device = DeviceModel.getInstance(app);
        assertFalse(device.isAllowedToMonitorActivity());
        assertFalse(device.isAllowedToShowPush());
        assertNotNull(device.getTorromex_id());
    }

    @Test
    public void deprecatedStartsRegisterTheDeviceToo() {
        new StartTorromexService("test-token", app);
        idle();
        assertNotNull(DeviceModel.getInstance(app).getTorromex_id());

        // Counted before the second start, so the equality below shows that the older entry point
        // registered no new device.
        int devices = server.devices().size();
        new StartTorromexService("test-token", app).StartTorromexServiceOld("test-token", app);
        idle();
        assertEquals(devices, server.devices().size());
        assertTrue(pendingJobs().contains(55555));
    }

    @Test
    public void stopCancelsTheJobsAndDisablesTheComponentsUntilTheNextInit() {
        grantLocation();
        register();
        TorromexSDK.startMonitoringLocation(app);
        // Location monitoring needs the permissions and a registered device first, hence
        // grantLocation and register above.
        assertTrue(pendingJobs().contains(53454));

        TorromexSDK.stopTorromexService(app);
        // Stopping cancels every pending job, the init job included.
        assertTrue(pendingJobs().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(BootCompletedReceiver.class));

        // The deprecated stop, called after the SDK is already stopped, leaves the receiver
        // disabled and doesn't fail.
        StartTorromexService.stopTorromexService(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(BootCompletedReceiver.class));

        // No idle() is needed: init re-enables the receiver and schedules its job before
        // returning.
        TorromexSDK.init("test-token", app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BootCompletedReceiver.class));
        assertTrue(pendingJobs().contains(55555));
    }
}
