/*
 * Plain holder of one in-app message's settings, with public fields and no logic. Its view limits
 * come in three levels (global, per category and per message), each with a cap per timedelta and a
 * cap per session.
 */
package com.torromex.flowsensesdk.InAppMessages;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * One row of the in-app messages table, as DBManager reads it and InAppMessageBase checks and
 * shows it.
 */
public class TorromexInAppModel {
    public String messageId;
    public String type;
    public String name;
    public String category;
    public boolean mustServerValidate;
    public boolean startup;
    /** Counts the timeout from the session start instead of from the triggering event */
    public boolean timeoutFromSessionStart;
    public JsonObject daysAndTime;
    public String backgroundColor;
    public String themeColor;
    public String backgroundUrl;
    public String closeButtonPosition;
    public String htmlUrl;
    public ArrayList<String> poiIds;
    /** In seconds */
    public int timeout;
    public JsonArray inAppContent;

    /** View limits: -1 is unlimited, timedeltas are in seconds */
    public int globalTimedelta;
    /**
     * E.g. globalTimedelta 3600 with globalMaxViewsPerTimedelta 2 reads as at most two views
     * within 3600 seconds.
     */
    public int globalMaxViewsPerTimedelta;
    public int globalMaxViewsPerSession;
    public int categoryTimedelta;
    public int categoryMaxViewsPerTimedelta;
    public int categoryMaxViewsPerSession;
    public int messageTimedelta;
    public int messageMaxViewsPerTimedelta;
    public int messageMaxViewsPerSession;

    /** Handed to the host's callbacks when a message is shown or dismissed */
    public static class TorromexInAppMessage {
    }

    /** Handed to the host's callbacks when a button is tapped */
    public static class TorromexInAppButton {
    }
}
