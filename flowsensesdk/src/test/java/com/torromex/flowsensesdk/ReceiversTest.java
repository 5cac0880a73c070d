/*
 * Calls each receiver's onReceive directly and checks its effect. After boot it checks the pending
 * JobScheduler ids, after an upgrade the app version on the server, and on Wi-Fi the resend of a
 * stored failed check-in and departure, or the flags that stay set when the server cannot be
 * reached.
 */
package com.torromex.flowsensesdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Receivers.AppUpgradeReceiver;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.torromex.flowsensesdk.Receivers.ConnectedToWifiReceiver;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot, app upgrade and connectivity broadcasts. */
public class ReceiversTest extends SdkTestSupport {

    /**
     * Ids of all jobs pending in JobScheduler, in the order it reports them.
     */
    private List<Integer> pendingJobs() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return jobs.getAllPendingJobs().stream().map(JobInfo::getId).collect(Collectors.toList());
    }

    @Test
    public void bootSchedulesLocationAndAliveJobsAgainOnlyWithPermission() {
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without location permission exactly one job, 55555, is pending.
        assertEquals(List.of(55555), pendingJobs());

        grantLocation();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Once permission is granted, job 53454 must be pending too.
        assertTrue(pendingJobs().contains(53454));
    }

    @Test
    public void upgradeSendsTheAppVersion() {
        register();
        JsonObject onServer = server.devices().get(DeviceModel.getInstance(app).getInstall_id());
        // Sets the version name the package manager reports, which the upgrade task must send.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0";

        new AppUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        assertEquals("2.1.0", onServer.get("app_version").getAsString());
    }

    private void failedCheckInAndDeparture() {
        register();
        // Writes the failed flags and stored JSON that the Wi-Fi receiver reads from the default
        // preferences.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("FSFailedCheckIn", true).putString("FSCheckin", "{\"lat\":-23.561,\"lon\":-46.656}")
                .putBoolean("FSFailedDeparture", true).putString("FSFailedDepartureJSON", "{\"lat\":\"-23.5\"}")
                .apply();
    }

    private void connectToWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi the active network, which the receiver requires before
        // resending.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiResendsTheFailedCheckInAndDepartureAndClearsTheirFlags() {
        failedCheckInAndDeparture();
        int arrivals = server.arrivals().size();
        int departures = server.departures().size();

        // No Wi-Fi has been set yet, so the receiver must return without sending.
        new ConnectedToWifiReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(arrivals, server.arrivals().size());

        connectToWifi();
        new ConnectedToWifiReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(arrivals + 1, server.arrivals().size());
        assertEquals(departures + 1, server.departures().size());
        // The resent home coordinates come back on the server tagged home.
        assertEquals("home", server.arrivals().get(arrivals).get("poi_unique_uuid").getAsString());
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // With true as the default, a removed key would fail this check, so the tasks must write
        // false rather than remove the flag.
        assertFalse(prefs.getBoolean("FSFailedCheckIn", true));
        assertFalse(prefs.getBoolean("FSFailedDeparture", true));
    }

    @Test
    public void wifiResendToAServerThatIsDownKeepsTheFlags() throws Exception {
        failedCheckInAndDeparture();
        connectToWifi();
        int closedPort;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the SDK's API base, read from this system property, at the closed port.
        System.setProperty("torromex.api.url", "http://127.0.0.1:" + closedPort + "/");
        try {
            new ConnectedToWifiReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        } finally {
            // Restored in finally so that later tests reach the test server again.
            System.setProperty("torromex.api.url", server.url());
        }

        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // Both resends failed, so both flags stay set for the next try.
        assertTrue(prefs.getBoolean("FSFailedCheckIn", false));
        assertTrue(prefs.getBoolean("FSFailedDeparture", false));
    }
}
