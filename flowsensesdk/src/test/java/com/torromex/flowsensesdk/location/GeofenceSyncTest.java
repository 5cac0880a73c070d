/*
 * Tests how the SDK syncs geofences with the server into GeofencesTable: fetching fences, removing
 * the ones the server lists as deleted, and when fetches are due. Tests change the server's
 * geofences.deleted list, run UpdateGeofences or RemoveGeofences, or let the scheduler or periodic
 * job decide, and then check stored ids, preferences and request counts. The original deleted list
 * is put back after each test.
 */
package com.torromex.flowsensesdk.location;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.torromex.flowsensesdk.Network.RemoveGeofences;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.TorromexSDK;
import com.torromex.flowsensesdk.geofence.GeofenceScheduler;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server's fences stored in GeofencesTable, deleted ones removed. */
public class GeofenceSyncTest extends LocationTestBase {
    /**
     * A copy taken when the instance is built, before any test replaces the list.
     */
    private final JsonArray sampleDeleted = server.data().getAsJsonObject("geofences").getAsJsonArray("deleted").deepCopy();

    @After
    public void restoreServerData() {
        server.data().getAsJsonObject("geofences").add("deleted", sampleDeleted);
    }

    /**
     * Replaces the server's deleted list with just this one id.
     */
    private void deleteOnServer(String id) {
        JsonArray deleted = new JsonArray();
        deleted.add(id);
        server.data().getAsJsonObject("geofences").add("deleted", deleted);
    }

    @Test
    public void updateStoresFencesAndRemoveDropsDeletedOnes() {
        register();
        new UpdateGeofences(app).execute();
        idle();
        // All three of the server's fences are stored after the update.
        assertEquals(Arrays.asList("home", "poi-coffee-01", "work"), storedFenceIds());
        // The fetch also stores the update frequency that the test expects under
        // FsGeofenceUpdateFreq.
        assertEquals(43200000L, SharedPrefs.loadLong("FsGeofenceUpdateFreq", 0, app));

        deleteOnServer("work");
        new RemoveGeofences(app).execute();
        idle();
        assertEquals(Arrays.asList("home", "poi-coffee-01"), storedFenceIds());
        // The remove call records when it last ran, so the stored value moves above the default 0.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("FSLastModifiedDelete", 0) > 0);
    }

    @Test
    public void fenceDeletedOnServerNoLongerChecksIn() throws Exception {
        // Fences are loaded first, then home is deleted on the server and removed locally before
        // monitoring starts.
        registerWithFences();
        deleteOnServer("home");
        new RemoveGeofences(app).execute();
        idle();

        grantLocation();
        TorromexSDK.startMonitoringLocation(app);
        // A fix at home's coordinates no longer checks in, because its fence is gone.
        locationJob(HOME_LAT, HOME_LON, 1_700_000_000_000L);
        assertEquals(0, arrivals().size());
    }

    @Test
    public void dailyJobOnWifiFetchesFencesOnceDue() throws Exception {
        register();
        grantLocation();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, which the daily job expects before it fetches.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TorromexSDK.startMonitoringLocation(app);

        // The first run picks a time within four hours; a run after that time fetches.
        runPendingJob(53454);
        // The job ids come from the SDK's scheduling and run in this order. The first pass only
        // sets FSMustUpdateAt.
        runPendingJob(1001);
        assertEquals(0, requests("GET geofences 200"));
        // Moves the chosen time one millisecond into the past so that the next pass counts as due.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("FSMustUpdateAt", System.currentTimeMillis() - 1).apply();
        runPendingJob(53454);
        runPendingJob(1001);
        assertEquals(1, requests("GET geofences 200"));
        assertEquals(Arrays.asList("home", "poi-coffee-01", "work"), storedFenceIds());
    }

    @Test
    public void schedulerUpdatesOnlyWhenIntervalHasPassed() {
        register();
        grantLocation();
        // The first call finds no earlier update and fetches once.
        GeofenceScheduler.scheduleUpdateIfDue(app);
        idle();
        assertEquals(1, requests("GET geofences 200"));

        // The interval has not passed since the first fetch, so the count stays at 1.
        GeofenceScheduler.scheduleUpdateIfDue(app);
        idle();
        assertEquals(1, requests("GET geofences 200"));
    }
}
