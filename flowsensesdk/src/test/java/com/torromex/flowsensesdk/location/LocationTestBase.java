/*
 * Lets location tests play the system's part under Robolectric: GPS fixes go out through the
 * shadow LocationManager, jobs pending in the JobScheduler are run by hand, and what the SDK
 * stored or sent is read back. Every step that hands work to the SDK ends with idle(), so
 * callbacks the SDK posted have run before a test asserts. locationJob chains these into one
 * cycle: job 53454 runs, then job 0, then a fix. The server-side helpers keep only entries for
 * this device's install id.
 */
package com.torromex.flowsensesdk.location;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.UpdateGeofences;
import com.torromex.flowsensesdk.SdkTestSupport;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the location tests share: the system's side of jobs, work and fixes. */
public abstract class LocationTestBase extends SdkTestSupport {
    /**
     * The two points are about 0.04 degrees apart in both latitude and longitude, roughly four
     * kilometres, so a fix at one is far from the other.
     */
    static final double HOME_LAT = -23.5610, HOME_LON = -46.6560;
    static final double OUT_LAT = -23.6000, OUT_LON = -46.7000;

    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Every fix uses the GPS provider and a 10 m accuracy. Tests vary only the position and the
     * time.
     */
    static Location location(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(time);
        return location;
    }

    /** A GPS fix delivered to whoever asked for one. */
    void fix(Location location) {
        // The shadow manager hands the fix to the listeners registered with it. idle() then runs
        // whatever they posted to the main looper.
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    void fix(double lat, double lon, long time) {
        fix(location(lat, lon, time));
    }

    JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * The system running a pending job as it would: taken off the scheduler, then a JobService is
     * started, or the work enqueued for a JobIntentService is handed to it.
     */
    @SuppressWarnings("unchecked")
    void runPendingJob(int id) throws Exception {
        // The job is cancelled before its service starts. A job that schedules itself again under
        // the same id therefore shows up afterwards as newly pending, which is what locationJob
        // checks for 53454.
        JobInfo job = jobs().getPendingJob(id);
        assertNotNull("job " + id + " pending", job);
        jobs().cancel(id);
        // The service class comes from the JobInfo's component, so any job the SDK scheduled can
        // be run without naming its class here.
        Class<?> type = Class.forName(job.getService().getClassName());
        Service service = Robolectric.buildService((Class<? extends Service>) type).create().get();
        // onStartJob receives null parameters, so a job that reads its JobParameters would throw
        // here.
        if (service instanceof JobService) {
            ((JobService) service).onStartJob(null);
        } else {
            // getDeclaredMethod sees only methods declared on that exact class, so the service
            // must declare onHandleWork itself or this throws NoSuchMethodException. setAccessible
            // is needed because the method is not public. The Intent carries the target class and
            // nothing else.
            Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, new Intent(app, type));
        }
        idle();
    }

    /** One run of the location job 53454 as the system runs it, answered by one fix. */
    void locationJob(Location fix) throws Exception {
        // The run of 53454 must leave a new 53454 pending and a job 0 to run. The fix is delivered
        // only after both runs, so it reaches any listener they registered.
        runPendingJob(53454);
        assertNotNull("next location job", jobs().getPendingJob(53454));
        runPendingJob(0);
        fix(fix);
    }

    void locationJob(double lat, double lon, long time) throws Exception {
        locationJob(location(lat, lon, time));
    }

    /** The device registered and the server's fences stored through the SDK's own sync. */
    void registerWithFences() {
        register();
        // The geofence sync runs in the background. idle() lets its result be handled before the
        // table is read.
        new UpdateGeofences(app).execute();
        idle();
    }

    /** The ids in the SDK's fence table. */
    List<String> storedFenceIds() {
        // Rows come back sorted by id, so a test can compare the list with an expected list
        // whatever the insertion order.
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = DBHelper_Geofence.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT id FROM " + DBHelper_Geofence.getTabelaGeofences() + " ORDER BY id", null)) {
            while (cursor.moveToNext())
                ids.add(cursor.getString(0));
        }
        return ids;
    }

    /** Requests of this device logged by the server, e.g. "GET geofences 200". */
    long requests(String methodPathStatus) {
        // "GET geofences 200" becomes "GET /devices/<install id>/geofences 200". The argument is
        // split only on spaces, so "geofences/deleted" works, but fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = methodPathStatus.split(" ");
        String line = parts[0] + " /devices/" + DeviceModel.getInstance(app).getInstall_id() + "/" + parts[1] + " " + parts[2];
        // Counts only exact matches, so a different status code or another device's request is not
        // counted.
        return server.requestLog().stream().filter(line::equals).count();
    }

    List<JsonObject> arrivals() {
        String installId = DeviceModel.getInstance(app).getInstall_id();
        // An entry without "install_uuid" would throw here instead of being skipped.
        return server.arrivals().stream().filter(a -> a.get("install_uuid").getAsString().equals(installId))
                .collect(Collectors.toList());
    }

    List<JsonObject> departures() {
        String installId = DeviceModel.getInstance(app).getInstall_id();
        return server.departures().stream().filter(a -> a.get("install_uuid").getAsString().equals(installId))
                .collect(Collectors.toList());
    }
}
