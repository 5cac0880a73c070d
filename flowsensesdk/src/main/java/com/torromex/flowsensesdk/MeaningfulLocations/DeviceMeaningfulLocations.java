/*
 * Reports whether the device is inside its home or work area by asking the DeviceModel instance
 * for the given context; instances hold no state.
 */
package com.torromex.flowsensesdk.MeaningfulLocations;

import android.content.Context;

import com.torromex.flowsensesdk.Model.DeviceModel;

public class DeviceMeaningfulLocations {
    public DeviceMeaningfulLocations(Context context){
        context.getApplicationContext();
    }

    public boolean isAtHome(Context context){
        return DeviceModel.getInstance(context).isInsideHome();
    }
    public boolean isAtWork(Context context){ return DeviceModel.getInstance(context).isInsideWork(); }
}
