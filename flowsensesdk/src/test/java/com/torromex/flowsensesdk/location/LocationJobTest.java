/*
 * Tests the periodic location job. Each fix goes through validation, a check that drops duplicate
 * timestamps, and the box check for every stored fence, and produces an arrival or a departure.
 * Before each test the device registers with fences, gets location permission and starts
 * monitoring. Then locationJob() feeds fixes with chosen coordinates and times, and the arrival
 * and departure records are counted.
 */
package com.torromex.flowsensesdk.location;

import android.location.Location;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.TorromexSDK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The periodic location job; each fix goes through the box rule of
 * DBManager_Geofence.isInsideGeofence (check-in inside a fence, departure after leaving it).
 */
public class LocationJobTest extends LocationTestBase {
    /**
     * A point expected inside the work fence, used to check in at a second fence.
     */
    private static final double WORK_LAT = -23.5505, WORK_LON = -46.6333;
    private static final long T = 1_700_000_000_000L;

    @Before
    public void monitoring() {
        registerWithFences();
        grantLocation();
        TorromexSDK.startMonitoringLocation(app);
    }

    @Test
    public void fixInsideThenOutsideSendsArrivalThenDeparture() throws Exception {
        // Clears the log so that logged() only sees messages from this fix.
        ShadowLog.clear();
        locationJob(HOME_LAT, HOME_LON, T);
        assertEquals(1, arrivals().size());
        JsonObject arrival = arrivals().get(0);
        assertEquals("[\"home\"]", arrival.getAsJsonObject("actions").get("home").toString());
        assertEquals(HOME_LAT, arrival.get("lat").getAsDouble(), 1e-4);
        assertEquals("home", arrival.get("poi_unique_uuid").getAsString());
        // Nearest fences handed to Play services, which this device lacks.
        assertTrue(logged("Could not add geofences"));

        // A fix outside every fence one minute later, which sends a departure and clears the
        // current fence.
        locationJob(OUT_LAT, OUT_LON, T + 60_000);
        assertEquals(1, departures().size());
        assertEquals(OUT_LAT, departures().get(0).get("lat").getAsDouble(), 1e-4);
        assertEquals("", DeviceModel.getInstance(app).getGeofenceID());
    }

    @Test
    public void fixesOutsideEveryBoxSendNothing() throws Exception {
        // Just north of home's box, then far from every fence: no check-in, and no departure
        // since the device was inside none.
        locationJob(-23.5585, HOME_LON, T);
        locationJob(OUT_LAT, OUT_LON, T + 60_000);
        assertEquals(0, arrivals().size());
        assertEquals(0, departures().size());
    }

    @Test
    public void sameFixTwiceIsProcessedOnce() throws Exception {
        locationJob(HOME_LAT, HOME_LON, T);
        // The same timestamp again is treated as a duplicate and sends nothing.
        locationJob(HOME_LAT, HOME_LON, T);
        assertEquals(1, arrivals().size());

        locationJob(HOME_LAT, HOME_LON, T + 60_000);
        assertEquals(2, arrivals().size());
        // The expected duration of 60 matches the 60 000 ms between the fixes, counted in seconds.
        assertEquals(60, arrivals().get(1).get("duration").getAsLong());
    }

    @Test
    public void mockOrImplausibleFixIsNotProcessed() throws Exception {
        Location mock = location(HOME_LAT, HOME_LON, T);
        mock.setMock(true);
        // A mock fix is dropped while mock locations are not allowed.
        locationJob(mock);
        Location tooHigh = location(HOME_LAT, HOME_LON, T + 60_000);
        // An altitude of 6000 is treated as implausible, so this fix is dropped even though it is
        // not a mock.
        tooHigh.setAltitude(6000);
        locationJob(tooHigh);
        assertEquals(0, arrivals().size());

        // Unless the device allows mock locations.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        Location allowed = location(HOME_LAT, HOME_LON, T + 120_000);
        allowed.setMock(true);
        locationJob(allowed);
        assertEquals(1, arrivals().size());
    }

    @Test
    public void stopSendingPausesCheckInsUntilAnotherFence() throws Exception {
        String installId = DeviceModel.getInstance(app).getInstall_id();
        // Sets stop_sending on this device's record on the server, the one that check-ins are sent
        // to.
        server.devices().get(installId).addProperty("stop_sending", true);

        locationJob(HOME_LAT, HOME_LON, T);
        locationJob(HOME_LAT, HOME_LON, T + 60_000);
        // After the first check-in, a second fix at the same fence sends no new arrival.
        assertEquals(1, arrivals().size());

        locationJob(WORK_LAT, WORK_LON, T + 120_000);
        // A different fence checks in again, so the pause only applies to the current fence.
        assertEquals(2, arrivals().size());
        assertEquals("work", arrivals().get(1).get("poi_unique_uuid").getAsString());
    }
}
