/*
 * Checks key values set through TorromexSDK. Each one is stored locally, sent under partner_tags
 * as a boolean or a string entry, and then marked sent; values set before registration wait
 * unsent. Also checks how the push-enabled state is derived from the app's notification switch and
 * the SDK's default channel, and that UpdatePushEnabledTask sends it only when it changed.
 */
package com.torromex.flowsensesdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torromex.flowsensesdk.KeyValues.KeyValuesManager;
import com.torromex.flowsensesdk.KeyValues.KeyValuesOpenHelper;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.UpdatePushEnabledTask;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Key values sent as partner tags, and the push-enabled state. */
public class KeyValuesTest extends SdkTestSupport {

    private JsonObject partnerTags() {
        // Reads the device record the test server holds for the current install id.
        return server.devices().get(DeviceModel.getInstance(app).getInstall_id()).getAsJsonObject("partner_tags");
    }

    @Test
    public void keyValuesAreStoredSentAsPartnerTagsAndMarkedSent() {
        register();
        // Held as another thread would hold it while the rows are marked sent.
        SQLiteDatabase shared = KeyValuesOpenHelper.getInstance(app).getWritableDatabase();
        TorromexSDK.smsEnabled(app, false);
        idle();
        assertFalse(partnerTags().getAsJsonObject("key_booleans").get("fs_sms_enabled").getAsBoolean());
        // The held connection must still be open, so marking the rows sent must not close a
        // database shared with other holders.
        assertTrue(shared.isOpen());

        TorromexSDK.createNotificationChannel(app, "Offers");
        idle();
        assertEquals("Offers", partnerTags().getAsJsonObject("key_values").get("fs_notification_channel_name").getAsString());

        KeyValuesManager keyValues = new KeyValuesManager(app);
        // Two rows, one for each setter called above, and neither left unsent.
        assertEquals(2, keyValues.getAllKeyValues().size());
        assertTrue(keyValues.getUnsent().isEmpty());
    }

    @Test
    public void keyValuesWaitUnsentUntilTheDeviceIsRegistered() {
        TorromexSDK.pushNotificationsEnabled(app, true);
        TorromexSDK.emailEnabled(app, true);
        idle();
        // With no registered device nothing can be sent, so both values stay unsent.
        assertFalse(new KeyValuesManager(app).getUnsent().isEmpty());

        // No idle() follows, so the checks below rely on register() having already sent the
        // waiting values.
        register();
        JsonObject booleans = partnerTags().getAsJsonObject("key_booleans");
        assertTrue(booleans.get("fs_push_enabled").getAsBoolean());
        assertTrue(booleans.get("fs_email_enabled").getAsBoolean());
        assertTrue(new KeyValuesManager(app).getUnsent().isEmpty());
    }

    @Test
    public void pushEnabledStateFollowsTheAppSwitchAndTheChannel() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications on and no channel created, the state counts as enabled.
        assertTrue(TorromexSDK.arePushNotificationsEnabled(app));

        // The SDK's channel set to IMPORTANCE_NONE counts as disabled even while the app switch is
        // on.
        notifications.createNotificationChannel(new NotificationChannel("com.torromex.flowsensesdk.notif_channel",
                "Default Channel", NotificationManager.IMPORTANCE_NONE));
        assertFalse(TorromexSDK.arePushNotificationsEnabled(app));

        notifications.deleteNotificationChannel("com.torromex.flowsensesdk.notif_channel");
        // With the channel deleted, the app switch turned off also gives disabled.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(TorromexSDK.arePushNotificationsEnabled(app));
    }

    @Test
    public void pushEnabledIsSentOnlyWhenItChanged() {
        register();
        JsonObject onServer = server.devices().get(DeviceModel.getInstance(app).getInstall_id());
        new UpdatePushEnabledTask(app).execute();
        idle();
        assertTrue(onServer.get("push_enabled").getAsBoolean());
        assertTrue(DeviceModel.getInstance(app).getPushEnabled());

        // Removing the field shows whether the next run sends it; the state is unchanged, so it
        // must stay absent.
        onServer.remove("push_enabled");
        new UpdatePushEnabledTask(app).execute();
        idle();
        assertFalse(onServer.has("push_enabled"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning notifications off changes the state, so the next run must send false.
        shadowOf(notifications).setNotificationsEnabled(false);
        new UpdatePushEnabledTask(app).execute();
        idle();
        assertFalse(onServer.get("push_enabled").getAsBoolean());
    }
}
