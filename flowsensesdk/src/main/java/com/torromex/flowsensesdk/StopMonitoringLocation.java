/*
 * Constructing this object is the whole action: it calls stop on the LocationScheduler obtained
 * for the given context.
 */
package com.torromex.flowsensesdk;

import android.content.Context;

import com.torromex.flowsensesdk.LocationService.LocationScheduler;

public class StopMonitoringLocation {
    public StopMonitoringLocation(Context appContext) {
        LocationScheduler.getInstance(appContext).stop();
    }
}
