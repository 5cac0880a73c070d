/*
 * Shared setup for the in-app tests, built on SdkTestSupport's server, app and idle(). Before each
 * test it takes a deep copy of the server data, and afterwards it puts those sections back, so
 * per-test edits never leak. It has builders for the messages the server returns and drivers that
 * start host activities and send events. It also has readers for what the SDK produced: popup
 * texts and buttons, the device's requests, Firehose records and SDK table columns. The usual
 * order is to build and serve the messages, register, start a host, send events, then check the
 * readers.
 */
package com.torromex.flowsensesdk.inapp;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torromex.flowsensesdk.InAppMessages.Storage.InAppDatabaseHelper;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.SdkTestSupport;
import com.torromex.flowsensesdk.TorromexSDK;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * In-app tests: the stand-in serves the messages (its data file's sections are changed per test
 * and restored afterwards), and they show in a plain host activity that MonitorAppUsage sees.
 */
public abstract class InAppSupport extends SdkTestSupport {
    /**
     * in_app_content with one text element. shownTexts() reports it as "Hello".
     */
    protected static final String TEXT = "[{\"type\": \"text\", \"text\": \"Hello\"}]";
    /**
     * Snapshot taken before each test, since JUnit creates a new instance per test.
     */
    private JsonObject original;

    @Before
    public void keepServerData() {
        original = server.data().deepCopy();
    }

    @After
    public void restoreServerData() {
        // Copies the key set first, because removing keys while iterating the live set would fail.
        for (String key : new ArrayList<>(server.data().keySet()))
            server.data().remove(key);
        // Adds the snapshot's sections back. These are the copied objects, and the next test takes
        // a new copy anyway.
        for (String key : original.keySet())
            server.data().add(key, original.get(key));
    }

    protected static JsonObject inAppSection() {
        // The section that the server returns for message fetches. Tests change it in place.
        return server.data().getAsJsonObject("inapp_messages");
    }

    /** The stand-in serves these messages (and the data file's delete list). */
    protected static void serve(JsonObject... messages) {
        // Replaces the whole include array each call, so earlier served messages are dropped.
        JsonArray include = new JsonArray();
        for (JsonObject message : messages)
            include.add(message);
        inAppSection().add("include", include);
    }

    /** A message shown on the event (at startup when event is null), with no limits. */
    protected static JsonObject message(String id, String type, String event, String content) {
        // Builds the message as JSON text. A null event sets startup to true and leaves
        // in_app_events empty; otherwise startup is false and the event is the only trigger. The
        // start_sending and stop_sending bounds, and limits of -1 in every count slot, keep a
        // message eligible unless a test changes them.
        return JsonParser.parseString("{\"id\": \"" + id + "\", \"type\": \"" + type + "\", \"name\": \"" + id + "\","
                + " \"category\": \"cat-" + id + "\", \"theme_color\": \"#3366CC\", \"close_button_position\": \"right\","
                + " \"must_validate\": false, \"start_sending\": 1577836800000, \"stop_sending\": 4102444800000,"
                + " \"display_when\": {\"startup\": " + (event == null) + ", \"in_app_events\": [" + (event == null ? "" : "\"" + event + "\"") + "],"
                + " \"days_and_time\": {}, \"disallowed_views\": [], \"poi_ids\": [], \"priority\": 1, \"timeout\": 60,"
                + " \"limits\": {\"global\": [-1, 86400, -1], \"category\": [-1, 86400, -1], \"message\": [-1, 86400, -1]}},"
                + " \"in_app_content\": " + content + "}").getAsJsonObject();
    }

    /** Sets one field of the message's display_when (JSON text). */
    protected static JsonObject when(JsonObject message, String field, String json) {
        // Changes the given message in place and returns it, so calls can be nested inside
        // serve().
        message.getAsJsonObject("display_when").add(field, JsonParser.parseString(json));
        return message;
    }

    /** Starts a plain host activity (a new session when none is started) and runs what it posted. */
    protected Activity host() {
        // setup() runs the activity through resume. idle() then runs what the SDK posted,
        // including a session start and any startup popup.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
        return activity;
    }

    /** The WebViews that the host's inflater makes from now on: html messages' pages, before they show. */
    protected static List<WebView> pages(Activity host) {
        List<WebView> pages = new ArrayList<>();
        // LayoutInflater accepts a single factory, so call this at most once per host and before
        // the popup is inflated.
        host.getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return onCreateView(name, context, attrs);
            }

            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // Returning null lets the inflater build every other tag as usual.
                if (!name.equals("WebView"))
                    return null;
                // Builds the view with the inflater's own attrs, so the layout's settings still
                // apply. Only the reference is kept.
                WebView page = new WebView(context, attrs);
                pages.add(page);
                return page;
            }
        });
        return pages;
    }

    /** The page has finished loading, as its WebView reports it. */
    protected static void loaded(WebView page) {
        // Calls the SDK's WebViewClient as if the page had finished, using the URL last loaded
        // into the view.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        idle();
    }

    /** Sends the event the way the host does and runs what it posted. */
    protected void send(String event) {
        // Sent with null extra data.
        TorromexSDK.sendEvent(event, null, app);
        idle();
    }

    /** The popup on screen, or null. */
    protected PopupWindow popup() {
        // Robolectric keeps the most recent popup even after it is dismissed, so isShowing tells
        // apart one that is still on screen.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The texts of the popup on screen (its close button left out), none without a popup. */
    protected List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        // An empty list both when no popup shows and when it has no text views besides the close
        // button.
        if (popup() != null)
            for (TextView view : views(popup().getContentView(), TextView.class))
                if (view.getId() != R.id.fsPopupCloseBtn)
                    texts.add(view.getText().toString());
        return texts;
    }

    protected void click(String buttonText) {
        // Searches depth first and clicks the first button whose text matches exactly. It needs a
        // popup on screen.
        for (Button button : views(popup().getContentView(), Button.class))
            if (button.getText().toString().equals(buttonText)) {
                button.performClick();
                idle();
                return;
            }
        // Fails with the visible texts so the assertion message shows what was on screen instead.
        throw new AssertionError("no button " + buttonText + " in " + shownTexts());
    }

    protected void close() {
        // Needs a popup on screen; popup() returns null otherwise, so this call would throw.
        popup().getContentView().findViewById(R.id.fsPopupCloseBtn).performClick();
        idle();
    }

    /** Every view under root of the given class, depth first. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts, so a single TextView root yields a list of one.
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** This device's records of one Firehose stream, parsed (the SDK ends each with a comma). */
    protected List<JsonObject> records(String stream) {
        List<JsonObject> records = new ArrayList<>();
        for (String text : server.firehoseRecords(stream)) {
            // Removes the trailing comma and any whitespace before parsing each record.
            JsonObject record = JsonParser.parseString(text.replaceAll(",\\s*$", "")).getAsJsonObject();
            // Keeps only records whose torromex_ids.install_id is this device's, because the
            // server log is shared.
            if (record.getAsJsonObject("torromex_ids").get("install_id").getAsString().equals(DeviceModel.getInstance(app).getInstall_id()))
                records.add(record);
        }
        return records;
    }

    /** This device's requests to the stand-in, as "METHOD path-after-the-device-id". */
    protected List<String> requests() {
        List<String> requests = new ArrayList<>();
        // For example, "GET /devices/<id>/inapp_messages 200" becomes "GET /inapp_messages" after
        // the two replacements.
        String device = "/devices/" + DeviceModel.getInstance(app).getInstall_id();
        for (String line : server.requestLog())
            if (line.contains(device))
                requests.add(line.replace(device, "").replaceAll(" \\d+$", ""));
        return requests;
    }

    /** "event_name message_id" of each record of the inapp_messages stream. */
    protected List<String> messageEvents() {
        List<String> events = new ArrayList<>();
        for (JsonObject record : records("inapp_messages"))
            events.add(record.get("event_name").getAsString() + " " + record.getAsJsonObject("key_values").get("message_id").getAsString());
        return events;
    }

    /** One column of the rows of an SDK table. */
    protected List<String> column(String column, String table) {
        List<String> values = new ArrayList<>();
        // column is pasted into the SQL, so expressions such as "DISTINCT session_id" work. Rows
        // come in the order SQLite returns them, with no ORDER BY.
        try (Cursor cursor = InAppDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT " + column + " FROM " + table, null)) {
            while (cursor.moveToNext())
                values.add(cursor.getString(0));
        }
        return values;
    }
}
