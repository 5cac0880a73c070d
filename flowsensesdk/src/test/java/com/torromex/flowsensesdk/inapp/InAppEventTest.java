/*
 * Follows events from the SDK's public calls to the server's Firehose streams. The tests check
 * which stream each kind of event lands on, which key values and ids go with it, and when it is
 * sent. An event sent while offline is held and goes out with the next send once a network is
 * active. Geolocalized events are checked through the log lines that say why they weren't sent,
 * and through the in-app message they still trigger.
 */
package com.torromex.flowsensesdk.inapp;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.TorromexSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events through InAppEvent, AnalyticsSendTask and the recorder to the stand-in's Firehose path. */
public class InAppEventTest extends InAppSupport {

    private List<String> names(String stream) {
        // Only the event names of a stream's records, in the order the server holds them.
        return records(stream).stream().map(r -> r.get("event_name").getAsString()).collect(Collectors.toList());
    }

    @Test
    public void sendEventRecordsItsKeyValuesInInAppAnalytics() {
        register();

        // The anonymous HashMap subclass fills the map in its initialiser; price is an Integer and
        // is read back as an int.
        TorromexSDK.sendEvent("purchase", new HashMap<String, Object>() {{
            put("item", "book");
            put("price", 12);
        }}, app);

        // No idle() is needed: the record is on the server as soon as sendEvent returns.
        List<JsonObject> records = records("inapp_analytics");
        assertEquals(1, records.size());
        JsonObject event = records.get(0);
        assertEquals("purchase", event.get("event_name").getAsString());
        assertEquals("book", event.getAsJsonObject("key_values").get("item").getAsString());
        assertEquals(12, event.getAsJsonObject("key_values").get("price").getAsInt());
        assertEquals(DeviceModel.getInstance(app).getTorromex_id(),
                event.getAsJsonObject("torromex_ids").get("torromex_id").getAsString());
    }

    @Test
    public void eachKindOfEventGoesToItsOwnStream() {
        register();

        // All three calls accept null key values.
        new InAppEvent().SaveAndSendEventPush(app, "push_arrived", null);
        new InAppEvent().saveAndSendInAppMessageEvent(app, "inAppMessageShow", null);
        TorromexSDK.sendEvent("purchase", null, app);

        assertEquals(List.of("push_arrived"), names("push_analytics"));
        assertEquals(List.of("inAppMessageShow"), names("inapp_messages"));
        assertEquals(List.of("purchase"), names("inapp_analytics"));
    }

    @Test
    public void eventsKeptOfflineGoOutWithTheNextSendOnline() {
        register();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means offline, so the event is held and nothing reaches the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TorromexSDK.sendEvent("offline", null, app);
        assertTrue(names("inapp_analytics").isEmpty());

        // A connected Wi-Fi network; the next send also delivers the held event.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TorromexSDK.sendEvent("online", null, app);
        // The held offline event goes out before the new one.
        assertEquals(List.of("offline", "online"), names("inapp_analytics"));
    }

    /**
     * A geolocalized event waits for a fix from Play services' fused location, which is absent
     * here: with permission and location on it asks and gets none. Its in-app message shows anyway.
     */
    @Test
    public void geolocalizedEventNeedsPermissionAndLocationAndTriggersItsMessage() {
        serve(message("geo-message", "center", "visit", TEXT));
        register();
        host();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // There is no location permission yet, so the event isn't sent, but its message still
        // shows.
        TorromexSDK.sendGeolocalizedEvent("visit", null, app);
        idle();
        assertEquals(List.of("Hello"), shownTexts());
        assertTrue(logged("Not allowed to send event"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission alone isn't enough while location is switched off.
        shadowOf(locationManager).setLocationEnabled(false);
        TorromexSDK.sendGeolocalizedEvent("visit", null, app);
        assertTrue(logged("Location Services not enabled, so not allowed to send event"));

        // Clears earlier logs so the checks below see only the last attempt.
        ShadowLog.clear();
        shadowOf(locationManager).setLocationEnabled(true);
        TorromexSDK.sendGeolocalizedEvent("visit", null, app);
        idle();
        assertTrue(!logged("Not allowed to send event") && !logged("Location Services not enabled, so not allowed to send event"));
        // With permission and location on, neither refusal is logged, yet no visit event reaches
        // the server because no location fix ever comes.
        assertTrue(!names("inapp_analytics").contains("visit"));
    }

}
