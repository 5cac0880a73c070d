/*
 * Tests how GeofenceBroadcastReceiver handles Play services' DWELL and EXIT transitions. Each test
 * builds the intent that Play services would send, with the transition type and the fences as
 * marshalled Geofence parcels. It passes the intent to onReceive and runs any jobs that were
 * scheduled. A DWELL leads through the check-in job to an arrival and sets the current fence on
 * DeviceModel. An EXIT sends a departure only for the fence the device is inside.
 */
package com.torromex.flowsensesdk.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.LocationService.GeofenceBroadcastReceiver;
import com.torromex.flowsensesdk.LocationService.GeofenceManager;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Model.GeofenceStore;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Play services' DWELL and EXIT transitions, delivered to GeofenceBroadcastReceiver. */
public class GeofenceTransitionTest extends LocationTestBase {

    @Before
    public void registeredWithFences() {
        // Fences are stored before each test, so transition ids such as home and work match stored
        // fences.
        registerWithFences();
    }

    /** The intent Play services sends: transition type and the fences as marshalled parcels. */
    private Intent transition(int type, String... ids) {
        // Each fence is written to a Parcel and marshalled into bytes, the form the extra carries.
        // The parcel is then recycled.
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : ids) {
            // Every fence uses home's coordinates, a radius of 200 and 60000. The receiver looks
            // fences up by id.
            Geofence fence = GeofenceManager.createGeofence(id, HOME_LAT, HOME_LON, 200, 60000);
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            fences.add(parcel.marshall());
            parcel.recycle();
        }
        // The extra keys have to match the names Play services reads back from the intent.
        return new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("packageName", app.getPackageName())
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    /**
     * Calls onReceive directly, without a broadcast, then runs what it posted.
     */
    private void receive(Intent intent) {
        new GeofenceBroadcastReceiver().onReceive(app, intent);
        idle();
    }

    /** DWELL, then the check-in job and its work as the system runs them. */
    private void dwell(String... ids) throws Exception {
        // A DWELL only schedules a job. Job 1578 runs next and hands the work to 1010, which is
        // why the order matters.
        receive(transition(Geofence.GEOFENCE_TRANSITION_DWELL, ids));
        runPendingJob(1578);
        runPendingJob(1010);
    }

    @Test
    public void dwellChecksInThroughCheckInJob() throws Exception {
        dwell("home");

        assertEquals(1, arrivals().size());
        JsonObject arrival = arrivals().get(0);
        // actions maps the fence id to a list of ids, here only home.
        assertEquals("[\"home\"]", arrival.getAsJsonObject("actions").get("home").toString());
        assertEquals(60, arrival.get("duration").getAsInt());
        assertEquals("home", arrival.get("poi_unique_uuid").getAsString());
        // After the check-in, DeviceModel remembers home as the current fence.
        assertEquals("home", DeviceModel.getInstance(app).getGeofenceID());
    }

    @Test
    public void fencesOfSeveralDwellsAreEachHeldOnce() {
        // Two separate DWELLs with different ids, and no jobs are run.
        receive(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "home"));
        receive(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "work"));
        // One entry per fence, with no duplicates and nothing lost.
        assertEquals(2, GeofenceStore.getInstance().getGeofences(app).size());
    }

    @Test
    public void exitOfCurrentFenceSendsDeparture() throws Exception {
        dwell("home");
        receive(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "home"));

        assertEquals(1, departures().size());
        // The departure carries a latitude near home's, within 1e-3.
        assertEquals(-23.561, departures().get(0).get("lat").getAsDouble(), 1e-3);
        // The departure clears the current fence to the empty string.
        assertEquals("", DeviceModel.getInstance(app).getGeofenceID());
    }

    @Test
    public void exitOfFenceTheDeviceIsNotInsideSendsNothing() throws Exception {
        // An EXIT before any DWELL sends nothing.
        receive(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "home"));
        dwell("home");
        // An EXIT for work while the device is inside home sends nothing and keeps home as
        // current.
        receive(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "work"));

        assertEquals(0, departures().size());
        assertEquals("home", DeviceModel.getInstance(app).getGeofenceID());
    }

    @Test
    public void transitionWithoutPackageNameIsDropped() {
        Intent intent = transition(Geofence.GEOFENCE_TRANSITION_DWELL, "home");
        // Without packageName, the receiver drops the intent before scheduling the check-in job.
        intent.removeExtra("packageName");
        receive(intent);
        assertNull(jobs().getPendingJob(1578));
    }
}
