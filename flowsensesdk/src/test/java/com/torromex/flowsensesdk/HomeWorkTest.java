/*
 * Sends check-ins and departures with fixed coordinates to the test server and checks what
 * DeviceMeaningfulLocations reports and which arrival and departure events are recorded. The first
 * coordinates are answered as home and the second as work.
 */
package com.torromex.flowsensesdk;

import com.torromex.flowsensesdk.MeaningfulLocations.DeviceMeaningfulLocations;
import com.torromex.flowsensesdk.Network.CheckInTask;
import com.torromex.flowsensesdk.Network.SendDepartureTask;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Home and work: the place a check-in answers, and the events of arriving and leaving. */
public class HomeWorkTest extends SdkTestSupport {

    @Test
    public void checkInAtHomeThenWorkIsSeenAndRecordedWithEachDeparture() {
        register();
        DeviceMeaningfulLocations places = new DeviceMeaningfulLocations(app);

        // false is the second argument, which the Wi-Fi resend passes as true.
        new CheckInTask(app, false).execute("{\"lat\":-23.561,\"lon\":-46.656}");
        idle();
        assertTrue(places.isAtHome(app));
        assertFalse(places.isAtWork(app));
        assertEquals(1, events("inapp_analytics", "onHomeArrival").size());

        // Departure coordinates are sent as strings, while check-ins use numbers.
        new SendDepartureTask("{\"lat\":\"-23.561\",\"lon\":\"-46.656\"}", app, false).execute();
        idle();
        // After the departure the device must no longer count as at home.
        assertFalse(places.isAtHome(app));
        assertEquals(1, events("inapp_analytics", "onHomeDeparture").size());

        new CheckInTask(app, false).execute("{\"lat\":-23.5505,\"lon\":-46.6333}");
        idle();
        assertTrue(places.isAtWork(app));
        assertEquals(1, events("inapp_analytics", "onWorkArrival").size());
    }

    @Test
    public void aRepeatedCheckInAtTheSamePlaceRecordsOneArrival() {
        register();
        new CheckInTask(app, false).execute("{\"lat\":-23.561,\"lon\":-46.656}");
        // Both check-ins are queued before idle() runs them, so the second finds the device
        // already at home and must not record a second arrival.
        new CheckInTask(app, false).execute("{\"lat\":-23.561,\"lon\":-46.656}");
        idle();
        assertEquals(1, events("inapp_analytics", "onHomeArrival").size());
    }
}
