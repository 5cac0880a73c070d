/*
 * Each public method records one event through InAppEvent under the method's own name, with null
 * as the event data. The class keeps only the context it was given, for use in those calls.
 */
package com.torromex.flowsensesdk.places;

import android.content.Context;

import com.torromex.flowsensesdk.InAppEvent.InAppEvent;

/**
 * Records the user's arrivals at and departures from home and work as events, each named after
 * its method.
 */
public class GeofenceActions {
    private Context context;

    public GeofenceActions(Context context) {
        this.context = context;
    }

    /**
     * A new InAppEvent is created for every call, and the stored context is passed as given, not
     * converted to the application context.
     */
    private void record(String eventName) {
        new InAppEvent().SaveAndSendEvent(context, eventName, null);
    }

    public void enterHome() {
        record("enterHome");
    }

    public void enterWork() {
        record("enterWork");
    }

    public void exitHome() {
        record("exitHome");
    }

    public void exitWork() {
        record("exitWork");
    }

    public void onHomeArrival() {
        record("onHomeArrival");
    }

    public void onWorkArrival() {
        record("onWorkArrival");
    }

    public void onHomeDeparture() {
        record("onHomeDeparture");
    }

    public void onWorkDeparture() {
        record("onWorkDeparture");
    }
}
