/*
 * Reads and writes two SQLite tables reached through an InAppDatabaseHelper. The first is a
 * messages table of in-app definitions keyed by id, and the second is a usage table with one row
 * per shown message. Definitions arrive as TorromexInAppHelper objects, are flattened by
 * buildContentValues and upserted. The query methods rebuild TorromexInAppModel objects for
 * messages whose sending window holds the current time, highest priority first. insertHistory logs
 * each display, and the count methods count those rows by time window, session, category or
 * message id. deleteStaleInApps and deleteOldHistory prune the two tables.
 */
package com.torromex.flowsensesdk.InAppMessages.Storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torromex.flowsensesdk.InAppMessages.TorromexInAppModel;
import com.torromex.flowsensesdk.SdkLogger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class is responsible for inserting, querying and deleting data in the in-app database
 *
 */
public class DBManager
{
    private final InAppDatabaseHelper dbHelper;
    private static DBManager instance;

    /**
     * The first helper passed in is kept, and later calls return that same instance whatever
     * helper they pass.
     */
    public static synchronized DBManager getInstance(InAppDatabaseHelper dbHelper) {
        if (instance == null) {
            instance = new DBManager(dbHelper);
        }
        return instance;
    }

    public DBManager(InAppDatabaseHelper _dbHelper) {
        dbHelper = _dbHelper;
    }

    /**
     * Class helps to save the in-app message to database.
     */
    public class TorromexInAppHelper
    {
        /** Message ID*/
        public String id;
        /** Message type */
        public String type;
        /** Message name */
        public String name;
        /** Message category */
        public String category;
        /** HTML URL of the message */
        public String html_url;
        /** Background color of the message */
        public String background_color;
        /** In-App background image url. */
        public String background_url;
        /** Defines color on in-app. */
        public String theme_color;
        /** X button position */
        public String close_button_position;
        /** Whether the message must be validated */
        public Boolean must_validate;
        /** Time from which the message may be sent */
        public Long start_sending;
        /** Time until which the message may be sent */
        public Long stop_sending;
        /** Display conditions and view limits */
        public JsonObject display_when;
        /** Elements for in-app */
        public JsonArray in_app_content;
    }

    /**
     * Converts a {@link TorromexInAppHelper} into ContentValues for the in-apps table
     * @param inApp
     * @return android ContentValues
     */
    private ContentValues buildContentValues(TorromexInAppHelper inApp)
    {
        // Any error here propagates to the caller of upsertInApp, and no row is written.
        ContentValues values = new ContentValues();
        // display_when must hold limits.global, limits.category and limits.message as JSON arrays.
        // A missing key yields null, and the chained call throws.
        JsonArray global = inApp.display_when.get("limits").getAsJsonObject().get("global").getAsJsonArray();
        JsonArray category = inApp.display_when.get("limits").getAsJsonObject().get("category").getAsJsonArray();
        JsonArray message = inApp.display_when.get("limits").getAsJsonObject().get("message").getAsJsonArray();

        values.put("id", inApp.id);
        values.put("name", inApp.name);
        values.put("type", inApp.type);
        values.put("category", inApp.category);

        // The Boolean is stored as 1 or 0, which is why the query methods compare getInt with 1.
        values.put("must_validate", inApp.must_validate);
        values.put("startup", inApp.display_when.get("startup").getAsBoolean());
        // Lists and objects are stored as JSON text, and the query methods parse them back with
        // Gson.
        values.put("in_app_events", inApp.display_when.get("in_app_events").toString());
        values.put("days_and_time", inApp.display_when.get("days_and_time").toString());
        values.put("background_url", inApp.background_url);
        values.put("background_color", inApp.background_color);

        values.put("close_button_position", inApp.close_button_position);
        values.put("theme_color", inApp.theme_color);
        values.put("html_url", inApp.html_url);

        // The query methods compare these two columns with the current time in epoch milliseconds.
        values.put("start_sending", inApp.start_sending);
        values.put("stop_sending", inApp.stop_sending);
        values.put("disallowed_views", inApp.display_when.get("disallowed_views").toString());
        values.put("poi_ids", inApp.display_when.get("poi_ids").toString());
        values.put("priority", inApp.display_when.get("priority").getAsInt());
        values.put("timeout", inApp.display_when.get("timeout").getAsInt());

        // Each limits array is read by position. Index 0 is max views per timedelta, 1 is the
        // timedelta, and 2 is max views per session. For example, global [3, 3600, 5] stores
        // g_max_views_per_timedelta 3, g_timedelta 3600 and g_max_views_per_session 5. An array
        // shorter than three entries throws.
        values.put("g_max_views_per_timedelta", global.get(0).getAsInt());
        values.put("g_timedelta", global.get(1).getAsInt());
        values.put("g_max_views_per_session", global.get(2).getAsInt());

        values.put("c_max_views_per_timedelta", category.get(0).getAsInt());
        values.put("c_timedelta", category.get(1).getAsInt());
        values.put("c_max_views_per_session", category.get(2).getAsInt());

        values.put("m_max_views_per_timedelta", message.get(0).getAsInt());
        values.put("m_timedelta", message.get(1).getAsInt());
        values.put("m_max_views_per_session", message.get(2).getAsInt());

        values.put("in_app_content", inApp.in_app_content.toString());

        return values;
    }

    /**
     * Builds one usage row holding message id, category and session, so views can later be counted
     * by any of these.
     */
    private ContentValues buildHistoryValues(TorromexInAppModel inApp, String session)
    {
        ContentValues values = new ContentValues();

        values.put("id", inApp.messageId);
        // date_viewed is the current time in epoch milliseconds. Every count and prune query on
        // the usage table compares against this unit.
        values.put("date_viewed", Calendar.getInstance().getTime().getTime());

        values.put("category", inApp.category);
        values.put("session_id", session);

        return values;
    }

    /**
     * Method save in-apps or updates in-apps existing in the database.
     * @param inApp
     * @return number of updated rows, or the id of the inserted row
     */
    public long upsertInApp(TorromexInAppHelper inApp)
    {
        long id = 0;

        // update returns the number of rows changed, and 0 means no row has this id yet.
        id = dbHelper.getWritableDatabase().update(dbHelper.getMessagesTableName(),
                buildContentValues(inApp),
                "id = ?",
                new String[] {inApp.id});

        if (id == 0) {
            // This is reached only for a new id. insertWithOnConflict returns the new row id, or
            // -1 on error, so the method returns either an update count or a row id.
            id = dbHelper.getWritableDatabase().insertWithOnConflict(dbHelper.getMessagesTableName(), null, buildContentValues(inApp), SQLiteDatabase.CONFLICT_REPLACE);
        }

        return id;
    }

    /**
     * Delete in-app with a specific id from the table
     * @param taskid
     */
    public void deleteInApp(String taskid)
    {
        try {
            SQLiteDatabase database = this.dbHelper.getWritableDatabase();
            String selection = "id=?";
            // count is 0 when no row has this id. Exceptions are logged only, so the caller sees
            // no failure.
            int count = database.delete(this.dbHelper.getMessagesTableName(), selection, new String[]{taskid});

            SdkLogger.log(1, "Deleted entry " + count + " of database");
        }
        catch (Exception e)
        {
            Log.e("TorromexSDK", "Error when deleting entry from DB");
        }
    }

    /**
     * Get the list of startup in-apps from database.
     * @return List of startup in-apps
     */
    public ArrayList<TorromexInAppModel> getStartupInApps()
    {
        ArrayList<TorromexInAppModel> globals = new ArrayList<>();
        Cursor cursor;

        // Selects startup messages whose window holds now, that is start_sending <= now <
        // stop_sending. The columns have REAL affinity, so the bound strings compare as numbers.
        // With now = 1000, a row spanning 500..1000 is excluded and one spanning 500..1001 is
        // included.
        cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + this.dbHelper.getMessagesTableName()
                + " WHERE startup = 1 AND start_sending <= ? AND stop_sending > ? ORDER BY priority DESC;",
                new String[] {String.valueOf(Calendar.getInstance().getTime().getTime()), String.valueOf(Calendar.getInstance().getTime().getTime())});
        Gson gson = new Gson();

        // An empty result leaves the list empty, and the cursor is still closed below.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TorromexInAppModel global = new TorromexInAppModel();

                // Columns are looked up by name, so their order in the table does not matter.
                global.messageId = cursor.getString(cursor.getColumnIndex("id"));
                global.type = cursor.getString(cursor.getColumnIndex("type"));
                global.name = cursor.getString(cursor.getColumnIndex("name"));
                global.category = cursor.getString(cursor.getColumnIndex("category"));

                int mustValidate = cursor.getInt(cursor.getColumnIndex("must_validate"));
                global.mustServerValidate = mustValidate == 1;

                int startup = cursor.getInt(cursor.getColumnIndex("startup"));
                global.startup = startup == 1;
                // Startup messages count their timeout from the session start.
                global.timeoutFromSessionStart = true;

                ArrayList<String> eventsArray = gson.fromJson(cursor.getString(cursor.getColumnIndex("in_app_events")), new TypeToken<ArrayList<String>>(){}.getType());
                JsonObject daysAndTime = gson.fromJson(cursor.getString(cursor.getColumnIndex("days_and_time")), new TypeToken<JsonObject>(){}.getType());

                global.daysAndTime = daysAndTime;

                global.backgroundColor = cursor.getString(cursor.getColumnIndex("background_color"));
                global.themeColor = cursor.getString(cursor.getColumnIndex("theme_color"));
                global.backgroundUrl = cursor.getString(cursor.getColumnIndex("background_url"));
                global.closeButtonPosition = cursor.getString(cursor.getColumnIndex("close_button_position"));
                global.htmlUrl = cursor.getString((cursor.getColumnIndex("html_url")));

                ArrayList<String> disallowedViews = gson.fromJson(cursor.getString(cursor.getColumnIndex("disallowed_views")), new TypeToken<ArrayList<String>>(){}.getType());
                global.poiIds = gson.fromJson(cursor.getString(cursor.getColumnIndex("poi_ids")), new TypeToken<ArrayList<String>>(){}.getType());

                cursor.getInt(cursor.getColumnIndex("priority"));
                global.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));

                // The content comes back as the JSON array text that buildContentValues wrote.
                global.inAppContent = gson.fromJson(cursor.getString(cursor.getColumnIndex("in_app_content")), JsonArray.class);

                global.globalTimedelta = cursor.getInt(cursor.getColumnIndex("g_timedelta"));
                global.globalMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("g_max_views_per_timedelta"));
                global.globalMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("g_max_views_per_session"));

                global.categoryTimedelta = cursor.getInt(cursor.getColumnIndex("c_timedelta"));
                global.categoryMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("c_max_views_per_timedelta"));
                global.categoryMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("c_max_views_per_session"));

                global.messageTimedelta = cursor.getInt(cursor.getColumnIndex("m_timedelta"));
                global.messageMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("m_max_views_per_timedelta"));
                global.messageMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("m_max_views_per_session"));

                globals.add(global);

                cursor.moveToNext();
            }
        }

        // The cursor is closed after the loop, so the caller receives plain objects.
        cursor.close();
        return globals;
    }

    /**
     * Get the list of in-apps that conforms to a particular event
     * @param event
     * @return List of InApp Messages
     */
    public ArrayList<TorromexInAppModel> getInAppsByEvent(String event)
    {
        String escapedEvent;
        ArrayList<TorromexInAppModel> inapps = new ArrayList<>();
        Cursor cursor;

        // Control characters in event become '?', and the value is wrapped in % so that LIKE finds
        // it anywhere inside the stored JSON list text. This filter is loose. For event "open", a
        // row listing "reopen" also matches, and any % or _ in event acts as a wildcard.
        escapedEvent = "%" + event.replaceAll("\\p{C}", "?") + "%";

        // Same time window and priority order as getStartupInApps, but without a startup filter. A
        // startup message listed for this event is therefore returned as well.
        cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + dbHelper.getMessagesTableName() + " WHERE in_app_events LIKE ? AND start_sending <= ? AND stop_sending > ? ORDER BY priority DESC;", new String[] {escapedEvent, String.valueOf(Calendar.getInstance().getTime().getTime()), String.valueOf(Calendar.getInstance().getTime().getTime())});
        Gson gson = new Gson();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                ArrayList<String> eventsArray = gson.fromJson(cursor.getString(cursor.getColumnIndex("in_app_events")), new TypeToken<ArrayList<String>>(){}.getType());

                // The exact check on the parsed list drops the loose LIKE matches. A list
                // ["reopen"] does not contain "open", so that row is skipped.
                if(eventsArray.contains(event)) {
                    // timeoutFromSessionStart is not set here, unlike in getStartupInApps.
                    TorromexInAppModel inApp = new TorromexInAppModel();

                    inApp.messageId = cursor.getString(cursor.getColumnIndex("id"));
                    inApp.type = cursor.getString(cursor.getColumnIndex("type"));
                    inApp.name = cursor.getString(cursor.getColumnIndex("name"));
                    inApp.category = cursor.getString(cursor.getColumnIndex("category"));

                    int mustValidate = cursor.getInt(cursor.getColumnIndex("must_validate"));
                    inApp.mustServerValidate = mustValidate == 1;

                    int startup = cursor.getInt(cursor.getColumnIndex("startup"));
                    inApp.startup = startup == 1;

                    JsonObject daysAndTime = gson.fromJson(cursor.getString(cursor.getColumnIndex("days_and_time")), new TypeToken<JsonObject>(){}.getType());

                    inApp.daysAndTime = daysAndTime;

                    inApp.backgroundColor = cursor.getString(cursor.getColumnIndex("background_color"));
                    inApp.themeColor = cursor.getString(cursor.getColumnIndex("theme_color"));
                    inApp.backgroundUrl = cursor.getString(cursor.getColumnIndex("background_url"));
                    inApp.closeButtonPosition = cursor.getString(cursor.getColumnIndex("close_button_position"));
                    inApp.htmlUrl = cursor.getString((cursor.getColumnIndex("html_url")));

                    ArrayList<String> disallowedViews = gson.fromJson(cursor.getString(cursor.getColumnIndex("disallowed_views")), new TypeToken<ArrayList<String>>(){}.getType());
                    inApp.poiIds = gson.fromJson(cursor.getString(cursor.getColumnIndex("poi_ids")), new TypeToken<ArrayList<String>>(){}.getType());

                    cursor.getInt(cursor.getColumnIndex("priority"));
                    inApp.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));

                    inApp.inAppContent = gson.fromJson(cursor.getString(cursor.getColumnIndex("in_app_content")), JsonArray.class);

                    inApp.globalTimedelta = cursor.getInt(cursor.getColumnIndex("g_timedelta"));
                    inApp.globalMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("g_max_views_per_timedelta"));
                    inApp.globalMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("g_max_views_per_session"));

                    inApp.categoryTimedelta = cursor.getInt(cursor.getColumnIndex("c_timedelta"));
                    inApp.categoryMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("c_max_views_per_timedelta"));
                    inApp.categoryMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("c_max_views_per_session"));

                    inApp.messageTimedelta = cursor.getInt(cursor.getColumnIndex("m_timedelta"));
                    inApp.messageMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("m_max_views_per_timedelta"));
                    inApp.messageMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("m_max_views_per_session"));

                    inapps.add(inApp);
                }
                cursor.moveToNext();
            }
        } else {
            // This is logged only when the LIKE query finds no row. Rows dropped by the exact
            // check log nothing.
            SdkLogger.log(1, "Could not find inappmessages");
        }

        cursor.close();
        return inapps;
    }

    /**
     * Save information about showing another in-app to its history
     * @param inApp
     * @param sessionId
     * @return entry id
     */
    public long insertHistory(TorromexInAppModel inApp, String sessionId)
    {
        // The usage table as created has no key or unique column, so CONFLICT_REPLACE never
        // replaces and each call adds a row. The result is the new row id, or -1 on failure.
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(dbHelper.getUsageTableName(), null, buildHistoryValues(inApp, sessionId), SQLiteDatabase.CONFLICT_REPLACE);

        return id;
    }

    /**
     * Get number of all views in the last X seconds
     * @param s
     * @return number of all views
     */
    public long countViewsSince(int s)
    {
        long count = 0;
        Calendar sinceDate = Calendar.getInstance();

        // s is in seconds, and Calendar turns it into a millisecond cutoff. For s = 3600 at time
        // T, rows with date_viewed > T - 3,600,000 are counted. The comparison is strict, so a
        // view exactly at the cutoff is not counted.
        sinceDate.add(Calendar.SECOND, -s);

        count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), dbHelper.getUsageTableName(), "date_viewed > ?", new String[] {String.valueOf(sinceDate.getTime().getTime())});

        return count;
    }

    /**
     * Get number of views of a specific id in the last X seconds
     * @param id
     * @param s
     * @return number of views of a specific id
     */
    public long countIdViewsSince(String id, int s)
    {
        long count = 0;
        Calendar sinceDate = Calendar.getInstance();

        sinceDate.add(Calendar.SECOND, -s);

        // Same cutoff as in countViewsSince, limited to one message id.
        count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), dbHelper.getUsageTableName(), "id = ? AND date_viewed > ?", new String[] {id, String.valueOf(sinceDate.getTime().getTime())});

        return count;
    }

    /**
     * Get number of views of a specific category in the last X seconds
     * @param cat
     * @param s
     * @return number of views of a specific category
     */
    public long countCategoryViewsSince(String cat, int s)
    {
        long count = 0;
        Calendar sinceDate = Calendar.getInstance();

        sinceDate.add(Calendar.SECOND, -s);

        // Same cutoff as in countViewsSince, limited to one category.
        count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), dbHelper.getUsageTableName(), "category = ? AND date_viewed > ?", new String[] {cat, String.valueOf(sinceDate.getTime().getTime())});

        return count;
    }

    /**
     * Count all in application session views
     * @param session
     * @return number of views in application session views
     */
    public long countSessionViews(String session)
    {
        long count = 0;

        // Counts every logged view with this session id, whatever its age, as long as
        // deleteOldHistory has not pruned it yet.
        count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), dbHelper.getUsageTableName(), "session_id = ?", new String[] {session});

        return count;
    }

    /**
     * Count views of a specific category in application session views
     * @param cat
     * @param session
     * @return number of views of a specific category in application session views
     */
    public long countCategoryViewsInSession(String cat, String session)
    {
        long count = 0;

        // Matches both category and session, so views of this category from other sessions are not
        // counted.
        count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), dbHelper.getUsageTableName(), "category = ? AND session_id = ?", new String[] {cat, session});

        return count;
    }

    /**
     * Count views of a specific id in application session views
     * @param id
     * @param session
     * @return number of views of a specific id in session views
     */
    public long countIdViewsInSession(String id, String session)
    {
        long count = 0;

        // Matches both message id and session.
        count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), dbHelper.getUsageTableName(), "id = ? AND session_id = ?", new String[] {id, session});

        return count;
    }

    /**
     * Delete in-apps which are out-dated: stop_sending date is behind device date.
     */
    public void deleteStaleInApps() {
        try {
            SQLiteDatabase database = this.dbHelper.getWritableDatabase();
            String selection = "stop_sending < ?";
            // The strict < keeps a message whose stop_sending equals now. The query methods
            // already skip such a row, because they require stop_sending > now.
            int count = database.delete(this.dbHelper.getMessagesTableName(), selection, new String[]{String.valueOf(Calendar.getInstance().getTime().getTime())});

            SdkLogger.log(1, "Deleted " + count + " entries" + " from in-apps DB");
        } catch (Exception e) {
            Log.e("TorromexSDK", "Error deleting in-app messages from DB");
        }
    }

    /**
     * Delete old history: date viewed was more than 60 days ago.
     */
    public void deleteOldHistory() {
        try {
            Calendar daysAgo = Calendar.getInstance();
            // Calendar.DATE moves back 60 calendar days, so the cutoff is the same time of day 60
            // days earlier.
            daysAgo.add(Calendar.DATE, -60);

            SQLiteDatabase database = this.dbHelper.getWritableDatabase();
            String selection = "date_viewed < ?";
            int count = database.delete(this.dbHelper.getUsageTableName(), selection, new String[]{String.valueOf(daysAgo.getTime().getTime())});

            SdkLogger.log(1, "Deleted " + count + " entries" + " from in-apps DB");
        } catch (Exception e) {
            Log.e("TorromexSDK", "Error deleting in-app history from DB");
        }
    }
}
