/*
 * Creates and upgrades the SQLite database behind DBManager. The database has a table of in-app
 * definitions keyed by id and a usage table of display records. getInstance keeps one helper built
 * on the application context, and the static getters give DBManager both table names.
 */
package com.torromex.flowsensesdk.InAppMessages.Storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InAppDatabaseHelper extends SQLiteOpenHelper {

    public static String databaseName = "TorromexInAppDB";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases. A new
     * database runs only onCreate, which already has every column.
     */
    public static int databaseVersion = 4;

    private static InAppDatabaseHelper instance;
    private static String messagesTableName = "InAppsTable";
    private static String usageTableName = "InAppsUsageTable";

    public static String getMessagesTableName() { return messagesTableName; }
    public static String getUsageTableName() { return usageTableName; }

    /**
     * Constructor method
     * @param _context context
     */
    public InAppDatabaseHelper(Context _context) {
        super(_context, databaseName, null, databaseVersion);
    }

    /**
     * <code>getInstance</code> method
     * @param _context context
     * @return instance of <code>InAppDatabaseHelper</code>
     */
    public static synchronized InAppDatabaseHelper getInstance(Context _context) {
        if (instance == null) {
            // The application context is stored, so the static instance does not keep an Activity
            // alive.
            instance = new InAppDatabaseHelper(_context.getApplicationContext());
        }

        return instance;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase _db) {
        // PRIMARY KEY(id) lets the CONFLICT_REPLACE insert in DBManager.upsertInApp replace an
        // existing message. The usage table below has no key, so it keeps every view.
        String query = "CREATE TABLE " + messagesTableName
                + " (id TEXT, name TEXT, type TEXT, must_validate INTEGER, startup INTEGER, in_app_events TEXT, days_and_time TEXT, background_color TEXT, theme_color TEXT, background_url TEXT, close_button_position TEXT, html_url TEXT, start_sending REAL, stop_sending REAL, disallowed_views TEXT, poi_ids TEXT, priority INTEGER, timeout INTEGER, in_app_content TEXT, category TEXT, g_timedelta INTEGER, g_max_views_per_timedelta INTEGER, g_max_views_per_session INTEGER, c_timedelta INTEGER, c_max_views_per_timedelta INTEGER, c_max_views_per_session INTEGER, m_timedelta INTEGER, m_max_views_per_timedelta INTEGER, m_max_views_per_session INTEGER, PRIMARY KEY(id));";

        String query2 = "CREATE TABLE " + usageTableName + " (id TEXT, date_viewed REAL, category TEXT, session_id TEXT);";

        _db.execSQL(query);
        _db.execSQL(query2);
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative. Upgrading from version 2 runs both ALTERs, from 3 only the
        // second, and from 4 neither. The newVersion check is always true when SQLiteOpenHelper
        // calls onUpgrade.
        if (oldVersion <= 2 && newVersion > oldVersion) {
            db.execSQL("ALTER TABLE " + messagesTableName + " ADD COLUMN theme_color TEXT");
        }

        if (oldVersion <= 3 && newVersion > oldVersion) {
            db.execSQL("ALTER TABLE " + messagesTableName + " ADD COLUMN close_button_position TEXT");
        }
    }
}
