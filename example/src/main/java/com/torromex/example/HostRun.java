/*
 * Checks under Robolectric that starting the host app ends in a stored device registration. It
 * polls the shared DeviceModel for a torromex id, prints the stored ids with the server URL, and
 * fails when no id ever appears.
 */
package com.torromex.example;

import android.os.Looper;

import com.torromex.flowsensesdk.Model.DeviceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates ExampleApp, whose onCreate starts the SDK; the SDK's background work is
 * waited for, and what it stored is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void startTheHostApp() throws InterruptedException {
        DeviceModel device = DeviceModel.getInstance(RuntimeEnvironment.getApplication());
        // At most 100 rounds of 100 ms, so the wait gives up after roughly 10 seconds, and it ends
        // early once an id is stored.
        for (int i = 0; i < 100 && device.getTorromex_id() == null; i++) {
            // Runs the work queued on Robolectric's main looper, so tasks the SDK posts to the
            // main thread get to finish during the wait.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Registered with the server at " + System.getProperty("torromex.api.url"));
        System.out.println("  install id:  " + device.getInstall_id());
        System.out.println("  torromex id: " + device.getTorromex_id());
        System.out.println("  partner id:  " + device.getPartner_id());
        System.out.println("  campaign id: " + device.getCampaign_id());
        System.out.println("  auth token:  " + device.getAuth_token());
        assertNotNull("the device was not registered", device.getTorromex_id());
    }
}
