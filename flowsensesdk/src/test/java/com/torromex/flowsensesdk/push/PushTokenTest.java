/*
 * Checks how the SDK handles an FCM token. A new token from the service creates both notification
 * channels. A TorromexPushToken task sends the token to the server and records it in DeviceModel.
 * A token that can't be delivered is kept under "FSPTResend", with "FSFailedPushToken" set to
 * true. Each step runs the task or the service, then idle(), before reading the server, the
 * preferences or DeviceModel.
 */
package com.torromex.flowsensesdk.push;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.PushNotification.FCM.TorromexPushToken;
import com.torromex.flowsensesdk.PushNotification.TorromexNotification;
import com.torromex.flowsensesdk.prefs.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A new push token, and its trip to the server. */
public class PushTokenTest extends PushTestSupport {

    @Test
    public void newTokenCreatesTheChannelsAndTheTokenIsSentAndStored() {
        register();
        // The service comes from Robolectric's builder, so its onCreate runs before onNewToken.
        Robolectric.buildService(FSFirebaseService.class).create().get().onNewToken("fcm-token-1");
        idle();
        assertNotNull(notificationManager().getNotificationChannel(TorromexNotification.CHANNEL_ID));
        assertNotNull(notificationManager().getNotificationChannel(TorromexNotification.CAROUSEL_CHANNEL_ID));

        // Firebase's servers are absent, so the service's own fetch fails; the task sends what it fetches.
        new TorromexPushToken(app, "fcm-token-1").execute();
        idle();
        JsonObject device = device();
        assertEquals("fcm-token-1", device.get("push_token").getAsString());
        assertTrue(device.get("push_enabled").getAsBoolean());
        assertEquals("fcm-token-1", DeviceModel.getInstance(app).getPush_token());
        // The default here is true, so the check passes only if the flag was written as false
        // after the send.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FSFailedPushToken", true));

        // Takes the request count before the second send; the same token must add no request, so
        // the two counts must match.
        int requests = server.requestLog().size();
        new TorromexPushToken(app, "fcm-token-1").execute();
        idle();
        assertEquals("the same token is not sent again", requests, server.requestLog().size());
    }

    @Test
    public void tokenThatCannotBeSentIsKeptForResend() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Not registered yet.
        new TorromexPushToken(app, "early-token").execute();
        idle();
        // The default here is false, so the check passes only if a failed send set the flag to
        // true.
        assertTrue(prefs.getBoolean("FSFailedPushToken", false));
        assertEquals("early-token", SharedPrefs.loadString("FSPTResend", "", app));

        // Registration sends the kept token.
        register();
        assertEquals("early-token", device().get("push_token").getAsString());

        // Server down.
        String api = System.getProperty("torromex.api.url");
        // Points the SDK at port 1 on loopback, where the connection should fail, so this send
        // cannot reach the server.
        System.setProperty("torromex.api.url", "http://127.0.0.1:1/");
        try {
            new TorromexPushToken(app, "offline-token").execute();
            idle();
        } finally {
            // Restored in finally so that later steps and tests reach the test server again even
            // if execute throws.
            System.setProperty("torromex.api.url", api);
        }
        assertEquals("offline-token", SharedPrefs.loadString("FSPTResend", "", app));

        // The server answers with an error code.
        DeviceModel.getInstance(app).setInstall_id("unknown-device");
        new TorromexPushToken(app, "refused-token").execute();
        idle();
        assertEquals("refused-token", SharedPrefs.loadString("FSPTResend", "", app));
        assertTrue(prefs.getBoolean("FSFailedPushToken", false));
        // The stored token is still the one sent at registration, because neither the offline send
        // nor the refused send got through.
        assertEquals("early-token", DeviceModel.getInstance(app).getPush_token());
    }
}
