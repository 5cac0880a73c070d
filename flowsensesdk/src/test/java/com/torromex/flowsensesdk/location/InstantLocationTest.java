/*
 * Tests GetInstantLocation, the service that asks for a single location fix. The fix is stored in
 * preferences and processed the way the location job processes it, so a fix at home checks in.
 * Each test starts the service with an intent, then delivers a fix through the base class's fix().
 * When the intent marks the request as coming from a push, a requestedLocation record is also
 * sent.
 */
package com.torromex.flowsensesdk.location;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.LocationService.GetInstantLocation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GetInstantLocation stores the fix and processes it as the location job does. */
public class InstantLocationTest extends LocationTestBase {
    /**
     * The fix timestamp in milliseconds, also used by LocationJobTest.
     */
    private static final long T = 1_700_000_000_000L;

    @Before
    public void registeredWithLocation() {
        registerWithFences();
        grantLocation();
    }

    private void startInstantLocation(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(GetInstantLocation.class, intent).create().startCommand(0, 1);
    }

    private boolean requestedLocationSent() {
        // Searches the raw record strings for the event name and home's latitude, so that an
        // unrelated record does not count.
        return server.firehoseRecords("inapp_analytics").stream()
                .anyMatch(r -> r.contains("\"requestedLocation\"") && r.contains(String.valueOf(HOME_LAT)));
    }

    @Test
    public void fixFromPushIsStoredCheckedInAndReported() {
        startInstantLocation(new Intent(app, GetInstantLocation.class).putExtra("isFromPush", true));
        fix(HOME_LAT, HOME_LON, T);

        // The latitude is stored as a string under FSLocationLat.
        assertEquals(String.valueOf(HOME_LAT), PreferenceManager.getDefaultSharedPreferences(app).getString("FSLocationLat", null));
        assertEquals(1, arrivals().size());
        assertEquals("home", arrivals().get(0).get("poi_unique_uuid").getAsString());
        assertTrue(requestedLocationSent());
    }

    /** With approximate location only, the fix comes from the network provider. */
    @Test
    public void coarsePermissionAloneTakesTheNetworkFix() {
        // Denying fine location leaves only coarse, which makes the service listen to the network
        // provider.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startInstantLocation(new Intent(app, GetInstantLocation.class));
        Location network = location(HOME_LAT, HOME_LON, T);
        // The fix reports the network provider, to match what a coarse-only request gets.
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        fix(network);

        assertEquals(1, arrivals().size());
    }

    @Test
    public void fixNotFromPushSendsNoRequestedLocation() {
        startInstantLocation(new Intent(app, GetInstantLocation.class));
        fix(HOME_LAT, HOME_LON, T);

        assertEquals(1, arrivals().size());
        assertFalse(requestedLocationSent());
    }
}
