package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.FixedJobIntentService;
import androidx.core.app.JobIntentService;

import com.torromex.flowsensesdk.SdkLogger;

/**
 * Job that requests a location update
 *
 */

public class JobIntent extends FixedJobIntentService {

  static void enqueueJobIntent(Context context, Intent intent) {
    JobIntentService.enqueueWork(context,JobIntent.class,0,intent);
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    SdkLogger.log(1,"JobIntent");

    LocationProvider.getInstance().requestLocation(getApplicationContext());
  }

  @Override
  public boolean onStopCurrentWork() {
    return false;
  }
}
