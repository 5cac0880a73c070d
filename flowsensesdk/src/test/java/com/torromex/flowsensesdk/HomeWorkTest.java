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

    private boolean recorded(String eventName) {
        return server.firehoseRecords("inapp_analytics").stream()
                .anyMatch(r -> r.contains("\"event_name\":\"" + eventName + "\""));
    }

    @Test
    public void checkInAtHomeThenWorkIsSeenAndRecordedWithEachDeparture() {
        register();
        DeviceMeaningfulLocations places = new DeviceMeaningfulLocations(app);

        new CheckInTask(app, false).execute("{\"lat\":-23.561,\"lon\":-46.656}");
        idle();
        assertTrue(places.isAtHome(app));
        assertFalse(places.isAtWork(app));
        assertTrue(recorded("onHomeArrival"));

        new SendDepartureTask("{\"lat\":\"-23.561\",\"lon\":\"-46.656\"}", app, false).execute();
        idle();
        assertFalse(places.isAtHome(app));
        assertTrue(recorded("onHomeDeparture"));

        new CheckInTask(app, false).execute("{\"lat\":-23.5505,\"lon\":-46.6333}");
        idle();
        assertTrue(places.isAtWork(app));
        assertTrue(recorded("onWorkArrival"));
    }

    @Test
    public void aRepeatedCheckInAtTheSamePlaceRecordsOneArrival() {
        register();
        new CheckInTask(app, false).execute("{\"lat\":-23.561,\"lon\":-46.656}");
        new CheckInTask(app, false).execute("{\"lat\":-23.561,\"lon\":-46.656}");
        idle();
        assertEquals(1, server.firehoseRecords("inapp_analytics").stream()
                .filter(r -> r.contains("\"event_name\":\"onHomeArrival\"")).count());
    }
}
