/*
 * Checks that both ways a host turns monitoring on and off, the TorromexSDK static calls and the
 * StartMonitoringLocation / StopMonitoringLocation constructors, schedule job 53454 and cancel it.
 * It also checks that neither schedules anything while a location permission is missing or
 * location is off.
 */
package com.torromex.flowsensesdk.location;

import android.Manifest;

import com.torromex.flowsensesdk.StartMonitoringLocation;
import com.torromex.flowsensesdk.StopMonitoringLocation;
import com.torromex.flowsensesdk.TorromexSDK;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location monitoring started and stopped by the host. */
public class MonitoringTest extends LocationTestBase {

    @Test
    public void sdkStartSchedulesLocationJobAndStopCancelsIt() {
        grantLocation();

        TorromexSDK.startMonitoringLocation(app);
        assertNotNull(jobs().getPendingJob(53454));

        TorromexSDK.stopMonitoringLocation(app);
        assertNull(jobs().getPendingJob(53454));
    }

    @Test
    public void startAndStopClassesScheduleAndCancelLocationJob() {
        grantLocation();

        new StartMonitoringLocation(app);
        assertNotNull(jobs().getPendingJob(53454));

        new StopMonitoringLocation(app);
        assertNull(jobs().getPendingJob(53454));
    }

    @Test
    public void missingPermissionOrLocationOffSchedulesNothing() {
        // Location is switched on first, so the only thing missing here is the permission. Each
        // refused case is tried through both entry points.
        shadowOf(locationManager()).setLocationEnabled(true);
        TorromexSDK.startMonitoringLocation(app);
        new StartMonitoringLocation(app);
        assertTrue(logged("Location permission denied"));

        // From Q on the background permission is needed as well.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TorromexSDK.startMonitoringLocation(app);
        new StartMonitoringLocation(app);
        assertTrue(logged("Background location permission denied"));

        // Nothing is cancelled between the three phases, so the empty pending list at the end
        // shows that none of the six start calls scheduled a job.
        grantLocation();
        shadowOf(locationManager()).setLocationEnabled(false);
        TorromexSDK.startMonitoringLocation(app);
        new StartMonitoringLocation(app);

        assertTrue(jobs().getAllPendingJobs().isEmpty());
    }
}
