/*
 * Exercises what in-app message buttons and the close controls do. Each click is checked through
 * the popup left on screen, the activities started, the events on the server's inapp_messages
 * stream and the callbacks the host registered. Before each test, a TorromexInAppMessageCallbacks
 * is installed that appends show, dismiss or button to a list, so both the order and the number of
 * calls are asserted. Tests follow one pattern: serve a message tied to a trigger event, register,
 * open the host activity, send the event, then act on the popup.
 */
package com.torromex.flowsensesdk.inapp;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.InAppMessages.TorromexInAppMessageCallbacks;
import com.torromex.flowsensesdk.InAppMessages.TorromexInAppModel;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.TorromexSDK;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The buttons' actions, the close button and the host's callbacks. */
public class InAppActionsTest extends InAppSupport {
    /**
     * Filled in call order by the host callbacks; JUnit builds a new instance per test, and
     * SdkTestSupport clears the static callback, so nothing carries over.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void hostCallbacks() {
        // Installed before every test, so the callback is in place before register() and before
        // any message shows.
        TorromexSDK.setInAppMessageCallback(new TorromexInAppMessageCallbacks() {
            public void onShowMessage(TorromexInAppModel.TorromexInAppMessage message) { callbacks.add("show"); }
            public void onDismissMessage(TorromexInAppModel.TorromexInAppMessage message) { callbacks.add("dismiss"); }
            public void onButtonClick(TorromexInAppModel.TorromexInAppButton button) { callbacks.add("button"); }
        });
    }

    private static String button(String id, String text, String more) {
        // Builds a one-button components array; more is pasted raw after the text field, so it
        // must begin with a comma, as in ", \"actions\": [\"dismiss\"]".
        return "[{\"type\": \"button\", \"id\": \"" + id + "\", \"text\": \"" + text + "\"" + more + "}]";
    }

    private JsonObject lastAction() {
        // The newest record is last in the list, so this reads the most recent action's
        // key_values; it throws if nothing was recorded.
        List<JsonObject> records = records("inapp_messages");
        return records.get(records.size() - 1).getAsJsonObject("key_values");
    }

    @Test
    public void buttonOpensItsDeeplinkAndTagsThePartner() {
        serve(message("offer", "center", "go", button("open", "See offer", ", \"deeplink\": \"host://offer\", \"partnerTag\": \"likes_offers\"")));
        register();
        Activity host = host();
        send("go");
        // While the message is shown, the host's orientation is locked; the click below must set
        // it back to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, host.getRequestedOrientation());

        click("See offer");

        assertNull(popup());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());
        // The button's deeplink is opened through an ACTION_VIEW intent carrying it as data.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("host://offer", opened.getDataString());
        assertEquals("open", lastAction().get("button_id").getAsString());
        assertEquals(List.of("inAppMessageShow offer", "inAppMessageAction offer"), messageEvents());
        // The button's partnerTag ends up on the server's device record as a key_booleans entry
        // set to true.
        assertTrue(server.devices().get(DeviceModel.getInstance(app).getInstall_id())
                .getAsJsonObject("partner_tags").getAsJsonObject("key_booleans").get("likes_offers").getAsBoolean());
        // There is no dismiss callback: a deeplink click reports only the button.
        assertEquals(List.of("show", "button"), callbacks);
    }

    /** A deeplink that no installed app opens still closes the message and tells the host. */
    @Test
    public void deeplinkNoAppOpensClosesTheMessage() {
        serve(message("offer", "center", "go", button("open", "See offer", ", \"deeplink\": \"nosuchapp://offer\"")));
        register();
        host();
        send("go");
        // From here on, Robolectric throws when an activity is started that no app resolves, so
        // the deeplink click meets that failure.
        shadowOf(app).checkActivities(true);

        click("See offer");

        assertNull(popup());
        // The events and callbacks are the same as for a deeplink that opens, so the failure
        // doesn't change what is reported.
        assertEquals(List.of("inAppMessageShow offer", "inAppMessageAction offer"), messageEvents());
        assertEquals(List.of("show", "button"), callbacks);
    }

    /**
     * Without the location permission the button asks for it; with it, monitoring starts. The
     * Play Store is absent, so the review flow can't bind to its service and fails.
     */
    @Test
    public void buttonActionsRequestLocationDismissAndAskForAReview() throws Exception {
        serve(message("ask", "center", "go", button("yes", "Yes", ", \"actions\": [\"request_location\", \"dismiss\", \"store_rating\"]")));
        // Makes binding to the review service fail, which sends the store_rating action down its
        // failure path.
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        register();
        Activity host = host();
        send("go");

        click("Yes");

        // Without the permission, request_location asks for fine and background location in a
        // single request.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(host).getLastRequestedPermission().requestedPermissions);
        assertEquals(List.of("inAppMessageShow ask", "inAppMessageAction ask", "inAppMessageDismiss ask"), messageEvents());
        // The review failure arrives asynchronously, so this polls up to 50 times at 100 ms, about
        // five seconds, idling the looper each round.
        for (int i = 0; i < 50 && !logged("Could not ask for app review"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(logged("Could not ask for app review"));

        // In the second round the permissions are granted and location is on, so the same button
        // starts monitoring, shown by job 53454 being pending.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        send("go");
        click("Yes");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().stream().map(JobInfo::getId).anyMatch(id -> id == 53454));
    }

    @Test
    public void sendRatingButtonSendsTheRatingAndTheChosenStarsAction() {
        // Each star is its own object, and only the fourth carries a deeplink, so a 4-star rating
        // opens it when sent.
        serve(message("rate", "center", "go", "[{\"type\": \"rating\", \"numStars\": 5, \"stars\": [{}, {}, {}, {\"deeplink\": \"host://thanks\"}, {}]},"
                + " {\"type\": \"button\", \"id\": \"send\", \"text\": \"Send\", \"send_rating\": true}]"));
        register();
        host();
        send("go");

        views(popup().getContentView(), RatingBar.class).get(0).setRating(4);
        click("Send");

        // Sending records the rating and the button id in the same action event.
        assertEquals(4, lastAction().get("rating").getAsInt());
        assertEquals("send", lastAction().get("button_id").getAsString());
        assertEquals("host://thanks", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** The close button of a card, and the script bridge of an html message. */
    @Test
    public void closingAMessageSendsItsDismissAndTellsTheHost() throws Exception {
        // The html message has no components; its page URL is added after the message object is
        // built.
        JsonObject page = message("page", "html", "go-page", "[]");
        page.addProperty("html_url", "https://example.com/promo.html");
        serve(message("card", "bottom", "go-card", TEXT), page);
        register();
        List<WebView> pages = pages(host());

        send("go-card");
        close();
        assertNull(popup());
        send("go-page");
        // The html message only appears once its page has been reported loaded.
        loaded(pages.get(0));
        // The page's script bridge is registered on the WebView under the name torromex.
        Object bridge = shadowOf(views(popup().getContentView(), WebView.class).get(0)).getJavascriptInterface("torromex");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // The bridge's class may not be public, so the method is made accessible before it is
        // invoked.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "fsDismiss fsCloseMessage");
        // idle() runs whatever the bridge call posted to the main looper before the popup is
        // checked.
        idle();

        assertNull(popup());
        // Card and html messages each produce a show and then a dismiss, both as events and as
        // callbacks.
        assertEquals(List.of("inAppMessageShow card", "inAppMessageDismiss card", "inAppMessageShow page", "inAppMessageDismiss page"),
                messageEvents());
        assertEquals(List.of("show", "dismiss", "show", "dismiss"), callbacks);
    }

}
