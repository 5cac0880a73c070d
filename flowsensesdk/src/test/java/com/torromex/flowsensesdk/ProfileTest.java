/*
 * Checks that the partner user id, e-mail and phone number reach both the server's device record
 * and DeviceModel. An update that cannot be sent must be kept in shared preferences with a failed
 * flag and a resend value, then sent later by registration, by Resender or by RetryFailedRequests.
 * Also checks that UpdateOsModelTask sends only after the OS level changed.
 */
package com.torromex.flowsensesdk;

import android.os.Build;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.Resender;
import com.torromex.flowsensesdk.Network.RetryFailedRequests;
import com.torromex.flowsensesdk.Network.UpdateOsModelTask;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Partner user id, e-mail and phone updates, and the resend of what failed. */
public class ProfileTest extends SdkTestSupport {

    private JsonObject onServer() {
        return server.devices().get(DeviceModel.getInstance(app).getInstall_id());
    }

    /**
     * A single idle() after all three calls, so their tasks run together.
     */
    private void updateProfile() {
        TorromexSDK.updatePartnerUserId("partner-user-1", app);
        TorromexSDK.updateEmail("user@example.com", app);
        TorromexSDK.updatePhoneNumber("+5511999990000", app);
        idle();
    }

    private void assertProfileSentAndStored() {
        DeviceModel device = DeviceModel.getInstance(app);
        assertEquals("partner-user-1", onServer().get("partner_user_id").getAsString());
        assertEquals("user@example.com", onServer().get("email").getAsString());
        assertEquals("+5511999990000", onServer().get("phone_number").getAsString());
        assertEquals("partner-user-1", device.getPartner_user_id());
        assertEquals("user@example.com", device.getEmail());
        assertEquals("+5511999990000", device.getPhoneNumber());
        // Each failed flag must be cleared once its value is on the server.
        for (String flag : new String[]{"FSFailedPartnerUserID", "FSFailedEmail", "FSFailedPhoneNumber"})
            assertFalse(flag, SharedPrefs.loadBoolean(flag, false, app));
    }

    @Test
    public void profileUpdatesReachTheServerAndAreStored() {
        register();
        updateProfile();
        assertProfileSentAndStored();
    }

    @Test
    public void updatesMadeBeforeRegistrationAreKeptAndSentOnceRegistered() {
        int requests = server.requestLog().size();
        updateProfile();
        // Before registration no request is made at all.
        assertEquals(requests, server.requestLog().size());
        assertTrue(SharedPrefs.loadBoolean("FSFailedEmail", false, app));
        assertEquals("+5511999990000", SharedPrefs.loadString("FSPhoneNumberResend", null, app));

        // Registration alone must send the kept values; no resend call is made.
        register();
        assertProfileSentAndStored();
    }

    @Test
    public void updatesTheServerRefusesAreKeptAndResentLater() {
        register();
        DeviceModel device = DeviceModel.getInstance(app);
        String installId = device.getInstall_id();
        // An install id the server does not know makes it refuse the three updates.
        device.setInstall_id("unknown-device");
        updateProfile();
        assertTrue(SharedPrefs.loadBoolean("FSFailedPartnerUserID", false, app));
        assertEquals("user@example.com", SharedPrefs.loadString("FSEmailResend", null, app));

        // The real id is restored before the resend so that it can succeed.
        device.setInstall_id(installId);
        new Resender().resendFailedRequests(app, false);
        idle();
        assertProfileSentAndStored();
    }

    @Test
    public void olderResendSendsWhatFailedAndClearsItsFlags() {
        register();
        DeviceModel device = DeviceModel.getInstance(app);
        // Stores an OS version unlike the running one, so the OS resend has a change to send.
        device.setOs_version(1);
        // The failed flags are split between the FSNEPreferences file and the default preferences,
        // and RetryFailedRequests must read both.
        app.getSharedPreferences("FSNEPreferences", 0).edit().putBoolean("FSFailedPartnerUserID", true)
                .putString("FSPUIDResend", "partner-user-1").apply();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("FSFailedOSVersion", true).putBoolean("FSFailedUpdateLocationOn", true)
                .putBoolean("FSLocationOnResend", true).apply();

        new RetryFailedRequests().resendFailedRequests(app);
        idle();
        assertEquals("partner-user-1", onServer().get("partner_user_id").getAsString());
        assertEquals(device.getOs_model(), onServer().get("os_model").getAsString());
        assertTrue(onServer().get("is_location_on").getAsBoolean());
        assertFalse(SharedPrefs.loadBoolean("FSFailedPartnerUserID", false, app));
    }

    @Test
    public void osModelIsSentOnlyAfterTheOsChanged() {
        register();
        onServer().remove("os_model");
        new UpdateOsModelTask(app).execute();
        idle();
        // Same OS level as the last send, so nothing is sent and the removed field stays absent.
        assertFalse(onServer().has("os_model"));

        int sdk = Build.VERSION.SDK_INT;
        // Raising SDK_INT simulates an OS update; the finally block restores it so that later
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk + 1);
        try {
            new UpdateOsModelTask(app).execute();
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The model is Android_ followed by the API level; for example, level 30 raised to 31
        // gives Android_31.
        assertEquals("Android_" + (sdk + 1), onServer().get("os_model").getAsString());
    }
}
