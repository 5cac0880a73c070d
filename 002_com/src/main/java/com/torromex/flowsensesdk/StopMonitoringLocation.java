package com.torromex.flowsensesdk;

import android.content.Context;

import com.torromex.flowsensesdk.LocationService.LocationScheduler;

public class StopMonitoringLocation {
    public StopMonitoringLocation(Context context){
        // Stops location scheduling only. Receivers and other components stay enabled.
        LocationScheduler.getInstance(context).stop();
    }
}
