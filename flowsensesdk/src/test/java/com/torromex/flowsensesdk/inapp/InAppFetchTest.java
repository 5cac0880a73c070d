/*
 * Integration tests for how the SDK fetches in-app messages from the server and stores them in
 * InAppsTable. Each test edits the server's inapp_messages section through the InAppSupport
 * helpers, then triggers a fetch by registering or by calling
 * TorromexAskInappMessages.askForNewInappMessages. It then reads the table rows, the device's
 * request log or the stored update interval. Deletion is covered both ways: through the response's
 * delete list, and through a stop_sending value that a new session later enforces.
 */
package com.torromex.flowsensesdk.inapp;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.torromex.flowsensesdk.InAppMessages.TorromexAskInappMessages;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** TorromexAskInappMessages -> FetchInAppMessagesTask -> UpdateInAppConfigTask -> DBManager. */
public class InAppFetchTest extends InAppSupport {

    /**
     * Reads the update interval that the SDK saved after a fetch. Returns -1 when no fetch has
     * stored one yet.
     */
    private long storedInterval() {
        return app.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE).getLong("FsInAppUpdateFreq", -1);
    }

    @Test
    public void fetchStoresIncludedMessagesDeletesListedOnesAndKeepsTheInterval() {
        serve(message("old-offer", "center", "buy", TEXT));
        // An interval of 0 makes the next ask due at once, so the second fetch below is not
        // skipped.
        inAppSection().addProperty("update_interval", 0);
        // Registering already runs the first fetch, which is why the table holds old-offer right
        // away.
        register();
        assertEquals(List.of("old-offer"), column("id", "InAppsTable"));

        // A null event makes "welcome" a startup message, so both message kinds are stored.
        serve(message("new-offer", "bottom", "buy", TEXT), message("welcome", "center", null, TEXT));
        JsonArray delete = new JsonArray();
        delete.add(new JsonPrimitive("old-offer"));
        // Lists the stored id for deletion in the same response that brings the new messages.
        inAppSection().add("delete", delete);
        // This response's interval replaces the 0 from the first one.
        inAppSection().addProperty("update_interval", 600000);
        TorromexAskInappMessages.askForNewInappMessages(app);
        idle();

        // One GET comes from registering and one from the explicit ask, so the count is 2.
        assertEquals(2, requests().stream().filter(r -> r.equals("GET /inapp_messages")).count());
        assertEquals(List.of("new-offer", "welcome"), column("id", "InAppsTable"));
        // The interval from the latest response is kept, not the first one.
        assertEquals(600000, storedInterval());
    }

    @Test
    public void messagesAreAskedForOnlyByARegisteredDeviceAndOnlyWhenDue() {
        // Uses the whole server log, not only this device's lines, so that any request at all from
        // an unregistered device would show.
        int before = server.requestLog().size();
        TorromexAskInappMessages.askForNewInappMessages(app);
        idle();
        assertEquals(before, server.requestLog().size());

        register();
        TorromexAskInappMessages.askForNewInappMessages(app);
        idle();
        // Registering already fetched once, and the ask right after it finds the interval not yet
        // passed, so the count stays at one.
        assertEquals(1, requests().stream().filter(r -> r.equals("GET /inapp_messages")).count());
    }

    /** A message past its stop_sending is stored by the fetch and deleted when a session starts. */
    @Test
    public void staleMessageIsDeletedWhenTheAppComesToTheForeground() {
        serve(message("stale", "center", "buy", TEXT), message("current", "center", "buy", TEXT));
        // Sets stop_sending on the first message, "stale", to 1600000000000, below the default
        // 4102444800000 from message(). The fetch still stores that message.
        inAppSection().getAsJsonArray("include").get(0).getAsJsonObject().addProperty("stop_sending", 1600000000000L);
        register();
        assertEquals(List.of("current", "stale"), column("id", "InAppsTable"));

        // Starting a host activity begins a session, and this is the point where expired messages
        // are removed.
        host();

        assertEquals(List.of("current"), column("id", "InAppsTable"));
    }
}
