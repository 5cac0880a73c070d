/*
 * Covers what a tap on a notification body, a button or a swipe leads to. For each, the tests look
 * at the activity started, the analytics events recorded, and the key-values table and device
 * partner tags. Taps are replayed by building IntermediateActivity, or CordovaIntent for the
 * Cordova route, from the intent saved(...) recovers from a PendingIntent. The notification tray
 * is cleared between pushes so onlyNotification picks the newest one. Helpers at the end add a
 * launcher activity or a store app to the shadow package manager, so those intents can resolve.
 */
package com.torromex.flowsensesdk.push;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.KeyValues.KeyValuesOpenHelper;
import com.torromex.flowsensesdk.PushNotification.CordovaIntent;
import com.torromex.flowsensesdk.PushNotification.IntermediateActivity;
import com.torromex.flowsensesdk.PushNotification.ShowNotification_fs;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taps on a notification and on its buttons, and a swipe-dismiss. */
public class NotificationTapTest extends PushTestSupport {

    @Test
    public void bodyTapOpensTheAppUriAndAButtonItsDeeplinkWithItsPartnerTag() {
        register();
        // One body target through app_uri, extras through intent_extras, and one button with its
        // own deeplink and partner_tag.
        push("{\"type\":0,\"push_uuid\":\"t-1\",\"app_uri\":\"myapp://offer\",\"intent_extras\":{\"af\":\"campaign-7\"},"
                + "\"actionButtons\":[{\"id\":\"b1\",\"text\":\"See deal\",\"deeplink\":\"myapp://deal\",\"partner_tag\":\"likes_deals\"}]}",
                "title", "Offer");
        Notification n = onlyNotification();

        tap(saved(n.contentIntent));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("myapp://offer"), opened.getData());
        // Each intent_extras entry is copied onto the opened intent as its own extra. The whole
        // object is also kept as the raw JSON string under "FSIntentExtras".
        assertEquals("campaign-7", opened.getStringExtra("af"));
        assertEquals("{\"af\":\"campaign-7\"}", opened.getStringExtra("FSIntentExtras"));
        assertEquals("t-1", events("push_analytics", "push_clicked").get(0).get("push_uuid").getAsString());

        // The button has its own actionIntent. It opens the button's deeplink, not the body's
        // app_uri.
        tap(saved(n.actions[0].actionIntent));
        assertEquals(Uri.parse("myapp://deal"), shadowOf(app).getNextStartedActivity().getData());
        JsonObject button = events("inapp_analytics", "actionButton").get(0);
        assertEquals("b1", button.get("id").getAsString());
        assertEquals("likes_deals", button.get("partnerTag").getAsString());
        // The partner tag is stored locally as the string "true" and also sent to the server as a
        // boolean under partner_tags.key_booleans.
        assertEquals("true", keyValue("likes_deals"));
        assertTrue(device().getAsJsonObject("partner_tags").getAsJsonObject("key_booleans").get("likes_deals").getAsBoolean());
        assertEquals("a button without dont_dismiss removes the notification", 0, notifications().size());
    }

    @Test
    public void bodyTapOpensTheNamedActivity() {
        register();
        push("{\"type\":0,\"push_uuid\":\"t-2\",\"intent_extras\":{\"screen\":\"deals\"}}",
                "title", "Offer", "action", "com.example.host.OfferActivity");

        // With no app_uri, the "action" extra names the activity class to open. The extras again
        // arrive as a JSON string.
        tap(saved(onlyNotification().contentIntent));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.host.OfferActivity", opened.getComponent().getClassName());
        assertEquals("{\"screen\":\"deals\"}", opened.getStringExtra("FSIntentExtras"));
    }

    @Test
    public void dismissButtonRemovesThePushAndCountsAsDismissedNotClicked() {
        register();
        push("{\"type\":0,\"push_uuid\":\"t-3\",\"actionButtons\":[{\"id\":\"no\",\"text\":\"No thanks\",\"is_dismiss_button\":true}]}",
                "title", "Offer");

        // A dismiss button removes the notification without opening anything. It records
        // push_dismissed and not push_clicked.
        tap(saved(onlyNotification().actions[0].actionIntent));
        assertEquals(0, notifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, events("push_analytics", "push_dismissed").size());
        assertEquals(0, events("push_analytics", "push_clicked").size());
        JsonObject button = events("inapp_analytics", "actionButton").get(0);
        // Both flags are recorded as strings, not booleans.
        assertEquals("true", button.get("isDismissButton").getAsString());
        assertEquals("true", button.get("dismiss").getAsString());
    }

    @Test
    public void buttonThatKeepsThePushLeavesItAndCountsAsClicked() {
        register();
        push("{\"type\":0,\"push_uuid\":\"t-4\",\"actionButtons\":[{\"id\":\"later\",\"text\":\"Later\",\"dont_dismiss\":true}]}",
                "title", "Offer");

        // With dont_dismiss the notification stays, and the tap still counts as one click. The
        // actionButton event records dismiss as "false".
        tap(saved(onlyNotification().actions[0].actionIntent));
        assertEquals(1, notifications().size());
        assertEquals(1, events("push_analytics", "push_clicked").size());
        assertEquals("false", events("inapp_analytics", "actionButton").get(0).get("dismiss").getAsString());
    }

    @Test
    public void appUriWithStoreLinkOpensTheStoreUntilThatAppIsInstalled() {
        register();
        // A store activity that answers market: VIEW intents lets the market link resolve, so the
        // store route is taken rather than the web route.
        installStoreApp();
        String data = "{\"type\":0,\"push_uuid\":\"%s\",\"app_uri\":\"partner://open\",\"store_link\":\"com.partner.app\"}";
        push(String.format(data, "t-5"), "title", "Partner");
        tap(saved(onlyNotification().contentIntent));
        // The partner app is not installed, so the tap opens the store entry for store_link
        // instead of app_uri.
        assertEquals(Uri.parse("market://details?id=com.partner.app"), shadowOf(app).getNextStartedActivity().getData());

        // Once the package is installed, the same payload under a new UUID opens app_uri directly.
        // A new UUID is needed, or the repeat would be dropped as a duplicate.
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.partner.app";
        shadowOf(app.getPackageManager()).installPackage(partner);
        notificationManager().cancelAll();
        push(String.format(data, "t-6"), "title", "Partner");
        tap(saved(onlyNotification().contentIntent));
        assertEquals(Uri.parse("partner://open"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void swipeDismissIsRecorded() {
        register();
        push("{\"type\":0,\"push_uuid\":\"t-7\"}", "title", "Offer");

        // The receiver is called directly with the deleteIntent's extras, the same way the system
        // would deliver the swipe.
        new NotificationDismissed().onReceive(app, saved(onlyNotification().deleteIntent));
        idle();
        assertEquals("t-7", events("push_analytics", "push_dismissed").get(0).get("push_uuid").getAsString());

        // Two notifications built by the host: the older one is dismissed.
        notificationManager().cancelAll();
        // The newer notification is posted while the older one is still shown. Dismissing the
        // older one must report its own UUID, so each deleteIntent keeps its own extras. get(1)
        // skips the t-7 event recorded above.
        hostNotification("u-older", null, null);
        Notification older = onlyNotification();
        hostNotification("u-newer", null, null);
        new NotificationDismissed().onReceive(app, saved(older.deleteIntent));
        idle();
        assertEquals("u-older", events("push_analytics", "push_dismissed").get(1).get("push_uuid").getAsString());
    }

    /** ShowNotification_fs is started by the Cordova host plugin; its taps carry "pushOptions". */
    @Test
    public void hostBuiltNotificationTapsGoThroughPushOptions() {
        register();
        Bundle extras = new Bundle();
        extras.putString("screen", "deals");
        // hostNotification passes a Bundle, so "FSIntentExtras" arrives as a Bundle here, not as
        // the JSON string a data push produces.
        hostNotification("u-fs-1", extras, null);
        Notification n = onlyNotification();
        assertEquals("Deals", n.extras.getString(Notification.EXTRA_TITLE));
        // "All deals end today" is the fourth constructor argument in hostNotification.
        assertEquals("All deals end today", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        tap(saved(n.contentIntent));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("myapp://deals"), opened.getData());
        assertEquals("deals", opened.getBundleExtra("FSIntentExtras").getString("screen"));
        assertEquals("u-fs-1", events("push_analytics", "push_clicked").get(0).get("push_uuid").getAsString());

        Bundle dismiss = new Bundle();
        dismiss.putString("id", "no");
        dismiss.putString("text", "No thanks");
        dismiss.putBoolean("isDismissButton", true);
        // Host-built buttons are Bundles with the same keys the data-push buttons use in JSON
        // form.
        ArrayList<Bundle> buttons = new ArrayList<>();
        buttons.add(dismiss);
        notificationManager().cancelAll();
        hostNotification("u-fs-2", null, buttons);
        tap(saved(onlyNotification().actions[0].actionIntent));
        assertEquals(0, notifications().size());
        assertEquals("u-fs-2", events("push_analytics", "push_dismissed").get(0).get("push_uuid").getAsString());
        assertEquals("no", events("inapp_analytics", "actionButton").get(0).get("id").getAsString());
        // The single click is the body tap on u-fs-1. The dismiss button did not add another.
        assertEquals(1, events("push_analytics", "push_clicked").size());
    }

    @Test
    public void cordovaTapOpensTheLinkAndTheAppAndLeavesTheViewForThePlugin() {
        register();
        // The SDK opens the app through this launcher activity, so without it the app half of the
        // Cordova tap has no target.
        ComponentName main = installLauncher();

        Bundle options = new Bundle();
        options.putString("appURI", "myapp://deals");
        // An empty storeLink means the appURI is opened as it is, with no store check.
        options.putString("storeLink", "");
        options.putString("pushUUID", "u-cordova");
        options.putString("activity", "DealsPage");
        Bundle extras = new Bundle();
        extras.putString("screen", "deals");
        options.putBundle("intentExtras", extras);
        cordovaTap(options);

        // The most recent first: the app, and before it the link.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(main, opened.getComponent());
        assertEquals("deals", opened.getBundleExtra("FSIntentExtras").getString("screen"));
        assertEquals(Uri.parse("myapp://deals"), shadowOf(app).getNextStartedActivity().getData());
        // The target view name is left in default preferences under "FSViewToChangeTorromex" for
        // the plugin to read.
        assertEquals("DealsPage", PreferenceManager.getDefaultSharedPreferences(app).getString("FSViewToChangeTorromex", null));
        assertEquals("u-cordova", events("push_analytics", "push_clicked").get(0).get("push_uuid").getAsString());
    }

    /** Without a store app, a link to an app that isn't installed opens the store's web page. */
    @Test
    public void storeLinkOpensTheStoreWebPageWhenNoStoreAppIsThere() {
        register();
        // No store app is registered in this test, and "com.partner.app" is not installed, so both
        // routes fall back to the store's web page.
        new ShowNotification_fs(app, "Partner", "Get the app", "", "", "", "", "", "", "u-web", null,
                "partner://open", "com.partner.app", null, null, "", null, null).execute();
        idle();
        tap(saved(onlyNotification().contentIntent));
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.partner.app");
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());

        Bundle options = new Bundle();
        options.putString("appURI", "partner://open");
        options.putString("storeLink", "com.partner.app");
        options.putString("pushUUID", "u-web-cordova");
        // The launcher is added only now, so the data-push half above cannot have used it. The
        // Cordova tap opens the app first and the web page before it.
        ComponentName main = installLauncher();
        cordovaTap(options);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
    }

    /** A second tap that reaches the still open activity is handled as its own tap. */
    @Test
    public void secondTapDeliveredToTheOpenActivityIsHandled() {
        register();
        push("{\"type\":0,\"push_uuid\":\"t-8\",\"app_uri\":\"myapp://first\"}", "title", "First");
        Notification first = onlyNotification();
        notificationManager().cancelAll();
        push("{\"type\":0,\"push_uuid\":\"t-9\",\"app_uri\":\"myapp://second\"}", "title", "Second");

        // The second tap is delivered through newIntent to the activity created for the first tap.
        // It must still be counted and open its own app_uri.
        Robolectric.buildActivity(IntermediateActivity.class, saved(first.contentIntent)).create()
                .newIntent(saved(onlyNotification().contentIntent));
        idle();
        assertEquals(2, events("push_analytics", "push_clicked").size());
        assertEquals(Uri.parse("myapp://second"), shadowOf(app).getNextStartedActivity().getData());
    }

    private ComponentName installLauncher() {
        // Added as MAIN/LAUNCHER, so a query for the package's launch activity finds it.
        ComponentName main = new ComponentName(app, "com.example.host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    private void installStoreApp() {
        // Registers an activity that handles VIEW intents with the market scheme, the check the
        // SDK makes before choosing the market link.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
    }

    /** A tap as ShowNotification_fs builds it when the Cordova plugin is present. */
    private void cordovaTap(Bundle options) {
        // The action, the target class and the "pushOptions" Bundle match the intent
        // ShowNotification_fs builds when the Cordova plugin is present.
        Intent intent = new Intent("com.torromex.flowsensesdk.PushNotification.CordovaIntent");
        intent.setClass(app, CordovaIntent.class);
        intent.putExtra("pushOptions", options);
        Robolectric.buildActivity(CordovaIntent.class, intent).create();
        idle();
    }

    private void hostNotification(String pushUuid, Bundle extras, ArrayList<Bundle> buttons) {
        new ShowNotification_fs(app, "Deals", "Today only", "", "All deals end today", "", "", "", "",
                pushUuid, extras, "myapp://deals", "", null, buttons, "", null, null).execute();
        idle();
    }

    private void tap(Intent intent) {
        Robolectric.buildActivity(IntermediateActivity.class, intent).create();
        idle();
    }

    private String keyValue(String key) {
        try (Cursor c = KeyValuesOpenHelper.getInstance(app).getReadableDatabase().query(KeyValuesOpenHelper.getTableName(),
                new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
            // Returns null when the key has no row, so an unset tag fails assertEquals instead of
            // throwing.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
