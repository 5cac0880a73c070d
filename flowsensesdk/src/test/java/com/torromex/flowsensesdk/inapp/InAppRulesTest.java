/*
 * Tests the rules that decide whether a fetched in-app message is shown: weekday and hour windows,
 * places, view limits, server validation and the startup timeout. Each test serves messages whose
 * display_when is set with when() and starts a host activity. It then sends events and reads the
 * popup texts, the usage table or the inapp_messages records. Changes to the default time zone are
 * undone after each test, and the server data is restored by InAppSupport.
 */
package com.torromex.flowsensesdk.inapp;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.Model.EventModel;
import com.torromex.flowsensesdk.Network.UpdateGeofences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The display rules of InAppMessageBase: days and hours, places, view limits, validation, timeouts. */
public class InAppRulesTest extends InAppSupport {
    /**
     * A limits triple that never blocks, since -1 appears in the count slots; tests override only
     * the level they check.
     */
    private static final String NO_LIMITS = "[-1, 86400, -1]";
    /**
     * Captured when the instance is built, before any test changes the zone, so restoreZone can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds the display_when limits object from three JSON arrays. For example, limits(NO_LIMITS,
     * "[1, 86400, -1]", NO_LIMITS) caps only the category level.
     */
    private static String limits(String global, String category, String message) {
        return "{\"global\": " + global + ", \"category\": " + category + ", \"message\": " + message + "}";
    }

    /**
     * Like host(), but it returns the controller so a test can later pause and stop this activity
     * to end the session.
     */
    private static ActivityController<Activity> startHost() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        idle();
        return host;
    }

    /** Chooses the device's time zone so that it is this hour there. */
    private static void setLocalHour(int hour) {
        // Offset needed from UTC. For example, hour 10 at 20:00 UTC gives -10, and hour 23 at
        // 02:00 UTC gives 21.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Folds the offset into -12..12, so 21 becomes -3. The zone then differs from UTC by less
        // than a day and the date stays close to UTC's.
        offset = offset < -12 ? offset + 24 : offset > 12 ? offset - 24 : offset;
        // The format always prints a sign and two digits, giving "GMT-10:00" or "GMT-03:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @Test
    public void messageShowsOnlyOnItsDaysAndWithinItsHours() {
        setLocalHour(10);
        // DAY_OF_WEEK runs from 1 to 7, and the days_and_time keys below use the same numbering.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Builds a 22:00 to 00:00 window for every key from 1 to 7, so "late" only depends on the
        // hour.
        StringBuilder everyDayUntilMidnight = new StringBuilder("{\"1\": [[\"22:00\", \"00:00\"]]");
        for (int day = 2; day <= 7; day++)
            everyDayUntilMidnight.append(", \"").append(day).append("\": [[\"22:00\", \"00:00\"]]");
        // today % 7 + 1 is tomorrow's key, wrapping 7 to 1. "later" opens at 11:00, and "from-ten"
        // has a second window that starts exactly at 10:00.
        serve(when(message("other-day", "center", "go-other-day", TEXT), "days_and_time", "{\"" + (today % 7 + 1) + "\": []}"),
                when(message("later", "center", "go-later", TEXT), "days_and_time", "{\"" + today + "\": [[\"11:00\", \"13:00\"]]}"),
                when(message("from-ten", "center", "go-from-ten", TEXT), "days_and_time", "{\"" + today + "\": [[\"08:00\", \"09:00\"], [\"10:00\", \"12:00\"]]}"),
                when(message("late", "center", "go-late", TEXT), "days_and_time", everyDayUntilMidnight + "}"));
        register();
        host();

        // At 10:00, none of these three is allowed: wrong day, window not yet open, and window
        // from 22:00.
        send("go-other-day");
        send("go-later");
        send("go-late");
        assertEquals(List.of(), shownTexts());
        // This one is shown because its 10:00 start counts as inside the window.
        send("go-from-ten");
        assertEquals(List.of("Hello"), shownTexts());
        close();
        // Moves the local hour to 23 after the first popup is closed, so only the hour has
        // changed.
        setLocalHour(23);
        send("go-late");
        // The window ending at "00:00" is expected to include 23:00.
        assertEquals(List.of("Hello"), shownTexts());
    }

    /** The fences come from the stand-in; the user's place is the SDK's last processed fix. */
    @Test
    public void messageForAPlaceShowsOnlyInsideIt() {
        // The message is tied to one fence id, so it shows only when the device's place falls
        // inside that fence.
        serve(when(message("coffee", "center", "go", TEXT), "poi_ids", "[\"poi-coffee-01\"]"));
        register();
        // Loads the server's fences into the SDK before the host starts, because the place check
        // needs them stored.
        new UpdateGeofences(app).execute();
        idle();
        host();
        // The place is set on EventModel directly instead of through a location fix. These
        // coordinates are expected to lie outside poi-coffee-01.
        EventModel.getInstance(app).setLatitude(-23.5610);
        EventModel.getInstance(app).setLongitude(-46.6560);

        send("go");
        assertEquals(List.of(), shownTexts());
        // A second point, expected inside the fence, with the same event.
        EventModel.getInstance(app).setLatitude(-23.5870);
        EventModel.getInstance(app).setLongitude(-46.6820);
        send("go");
        assertEquals(List.of("Hello"), shownTexts());
    }

    @Test
    public void viewLimitsOverTimeStopAMessageOnceReached() {
        // first and second share the category "news", capped at one show. The category set here
        // replaces the default cat-<id> from message().
        JsonObject first = when(message("first", "center", "go-first", TEXT), "limits", limits(NO_LIMITS, "[1, 86400, -1]", NO_LIMITS));
        JsonObject second = when(message("second", "center", "go-second", TEXT), "limits", limits(NO_LIMITS, "[1, 86400, -1]", NO_LIMITS));
        first.addProperty("category", "news");
        second.addProperty("category", "news");
        // "third-today" has a global cap of 2.
        serve(when(message("once", "center", "go-once", TEXT), "limits", limits(NO_LIMITS, NO_LIMITS, "[1, 86400, -1]")),
                first, second,
                when(message("third-today", "center", "go-third", TEXT), "limits", limits("[2, 86400, -1]", NO_LIMITS, NO_LIMITS)));
        register();
        host();

        // "once" shows, then its message-level cap of 1 blocks the second send.
        send("go-once");
        close();
        send("go-once");
        assertEquals(List.of(), shownTexts());
        // "first" uses up the news category's single show, so "second" is blocked at the category
        // level.
        send("go-first");
        close();
        send("go-second");
        assertEquals(List.of(), shownTexts());
        // By now two messages have been shown in total, "once" and "first", which reaches the
        // global cap of 2.
        send("go-third");
        assertEquals(List.of(), shownTexts());

        // Only shown messages leave usage rows, which is why the blocked ones are absent.
        assertEquals(List.of("once", "first"), column("id", "InAppsUsageTable"));
    }

    @Test
    public void sessionLimitHoldsUntilTheNextSession() {
        // Only the last slot, the per-session cap, is set to 1.
        serve(when(message("per-session", "center", "go", TEXT), "limits", limits(NO_LIMITS, NO_LIMITS, "[-1, 86400, 1]")));
        register();
        ActivityController<Activity> first = startHost();

        send("go");
        close();
        send("go");
        assertEquals(List.of(), shownTexts());

        // Pausing and stopping the only activity ends the session, so the next host starts a new
        // one.
        first.pause().stop();
        host();
        send("go");
        assertEquals(List.of("Hello"), shownTexts());
        // One usage row per session, each with its own session_id, proves the cap was reset and
        // not removed.
        assertEquals(2, column("DISTINCT session_id", "InAppsUsageTable").size());
    }

    /** The data file's "promo-foreground" must be validated; its segmentation says false. */
    @Test
    public void messageRefusedByTheServerIsNotShown() {
        register();
        ActivityController<Activity> first = startHost();

        // The startup message needs validation, so starting the session posts to segmentations.
        // The server answers false, so no popup appears.
        assertTrue(requests().contains("POST /segmentations"));
        assertEquals(List.of(), shownTexts());

        // Switches the server's answer to true, then starts a new session, which validates again.
        server.data().getAsJsonObject("segmentations").addProperty("promo-foreground", true);
        first.pause().stop();
        startHost();
        // The texts come from the server data's own promo-foreground content, not from TEXT.
        assertEquals(List.of("10% off today", "See offer"), shownTexts());
        // The show event is sent only for the popup that appeared, not for the one refused.
        assertEquals(List.of("inAppMessageShow promo-foreground"), messageEvents());
    }

    /**
     * Messages are fetched on every foreground (update interval 0). The second fetch answers after
     * the startup message's 2 s timeout from the session start, though soon after the last event.
     */
    @Test
    public void startupMessageTimesOutCountingFromTheSessionStart() throws Exception {
        // A startup message whose timeout is 2, shown the first time because the fetch answers at
        // once.
        serve(when(message("hello", "center", null, TEXT), "timeout", "2"));
        inAppSection().addProperty("update_interval", 0);
        register();
        ActivityController<Activity> first = startHost();
        assertEquals(List.of("Hello"), shownTexts());
        close();
        first.pause().stop();

        List<Runnable> slowNetwork = new ArrayList<>();
        // New AsyncTasks are queued instead of run, which holds back the second session's fetch.
        ShadowPausedAsyncTask.overrideExecutor(slowNetwork::add);
        startHost();
        // Real time has to pass, since the timeout is measured from the session start on the
        // clock. 2100 ms is just past the 2-second timeout.
        Thread.sleep(2100);
        // An event after the timeout shows that the timer is not reset by the last event.
        send("tap");
        // Later tasks run inline again, and then the held-back fetch tasks are released.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        slowNetwork.forEach(Runnable::run);
        idle();

        assertEquals(List.of(), shownTexts());
        // Only the first session's show and its dismiss by close() are recorded, with no second
        // show.
        assertEquals(List.of("inAppMessageShow hello", "inAppMessageDismiss hello"), messageEvents());
    }
}
