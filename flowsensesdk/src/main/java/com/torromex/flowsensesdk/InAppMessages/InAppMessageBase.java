package com.torromex.flowsensesdk.InAppMessages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.torromex.flowsensesdk.AppUsage.AppUsage;
import com.torromex.flowsensesdk.AppUsage.MonitorAppUsage;
import com.torromex.flowsensesdk.DBHelper.DBHelper_Geofence;
import com.torromex.flowsensesdk.DBHelper.DBManager_Geofence;
import com.torromex.flowsensesdk.TorromexSDK;
import com.torromex.flowsensesdk.Helpers.JsonBuilder;
import com.torromex.flowsensesdk.Helpers.PermissionUtils;
import com.torromex.flowsensesdk.Helpers.StringUtils;
import com.torromex.flowsensesdk.InAppEvent.InAppEvent;
import com.torromex.flowsensesdk.InAppMessages.Storage.DBManager;
import com.torromex.flowsensesdk.InAppMessages.Storage.InAppDatabaseHelper;
import com.torromex.flowsensesdk.KeyValues.KeyValuesManager;
import com.torromex.flowsensesdk.Model.EventModel;
import com.torromex.flowsensesdk.SdkLogger;
import com.torromex.flowsensesdk.errors.ErrorLogger;
import com.torromex.flowsensesdk.prefs.SharedPrefs;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * Process-wide singleton that decides whether stored in-app messages may be shown and displays
 * them. The "showing" flag is static, so at most one message is treated as visible at a time.
 */
public class InAppMessageBase {
    private static InAppMessageBase instance;
    private Application application;
    private static boolean showingAnotherMessage = false;
    private long lastTriggerTime;

    /**
     * Only the first Application passed in is kept. Later calls return the same instance and
     * ignore their argument.
     */
    public static synchronized InAppMessageBase getInstance(Application application) {
        if (instance == null) {
            instance = new InAppMessageBase(application);
        }
        return instance;
    }

    private InAppMessageBase(Application application) {
        this.application = application;
    }

    /**
     * The app counts as backgrounded when no activity is reported as on top.
     */
    private boolean isAppInBackground() {
        Activity activity = getTopActivity2();
        if (activity != null)
            return false;
        else
            return true;
    }

    private Activity getTopActivity2() {
        return MonitorAppUsage.getInstance().getTopActivity();
    }

    private boolean isPortrait() {
        int currentOrientation = getTopActivity2().getResources().getConfiguration().orientation;
        return (currentOrientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Always false, so the keyboard check in canShowNow never blocks a message.
     */
    private boolean isKeyboardVisible() {
        /** Keyboard detection is not implemented */
        return false;
    }

    /** Checks if message is within the allowed time and day ranges */
    public static boolean isInsideDaysOfWeekAndTimeRanges(JsonObject daysAndRanges) {

        // Keys are the day numbers as strings, "1" to "7", matching Calendar.DAY_OF_WEEK. A null
        // or empty map allows every day. A non-empty map without today's key blocks the message.
        boolean isInsideTimeRanges = false;
        Calendar calendar = Calendar.getInstance();
        int current_jsDay = calendar.get(Calendar.DAY_OF_WEEK); /** 1 - Sunday to 7 - Saturday */

        /** If no days and ranges, return true */
        if (daysAndRanges != null && daysAndRanges.size() > 0) {

            JsonElement jsonElement = daysAndRanges.get(String.valueOf(current_jsDay));

            /** If day is not available, return false */
            if (jsonElement != null) {
                // Each day maps to a list of [start, end] pairs in "HH:mm", e.g.
                // [["09:00","12:00"]]. An empty list for today passes, because isInsideTimeRanges
                // allows empty input.
                Type listType = new TypeToken<ArrayList<ArrayList<String>>>() {
                }.getType();
                Gson gson = new Gson();
                ArrayList<ArrayList<String>> allRanges = gson.fromJson(jsonElement, listType);

                /** Check if is inside time ranges */
                isInsideTimeRanges = isInsideTimeRanges(allRanges);

            }

        } else {
            isInsideTimeRanges = true;
        }

        return isInsideTimeRanges;
    }

    /** Checks if message is within the allowed time range */
    @SneakyThrows
    @SuppressLint("SimpleDateFormat")
    public static boolean isInsideTimeRanges(ArrayList<ArrayList<String>> allRanges) {

        // @SneakyThrows lets a ParseException from a malformed time escape without being declared.
        // Each interval must hold at least two entries.
        boolean isInside = false;
        Calendar calendar = Calendar.getInstance();
        int current_hour = calendar.get(Calendar.HOUR_OF_DAY);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        /** Loop ranges chosen */
        if (allRanges != null && allRanges.size() > 0) {

            /** Loop ranges */
            for (ArrayList<String> interval : allRanges) {

                Calendar calendarStart = Calendar.getInstance();
                // Only the hour is kept, so minutes are dropped: "09:45" counts as 9.
                calendarStart.setTime(sdf.parse(interval.get(0)));
                int start = calendarStart.get(Calendar.HOUR_OF_DAY);

                Calendar calendarEnd = Calendar.getInstance();
                // An end of "00:00" means end of day. It becomes 23, so the last hour of the day
                // would fail "< end"; the check below lets it in.
                if (interval.get(1).equals("00:00")) {
                    /** Must convert to 23:59 */
                    calendarEnd.setTime(new SimpleDateFormat("HH:mm:ss").parse("23:59:59"));
                } else {
                    calendarEnd.setTime(sdf.parse(interval.get(1)));
                }
                int end = calendarEnd.get(Calendar.HOUR_OF_DAY);

                /** Check if current hour is inside range */
                if (current_hour >= start && (current_hour < end || interval.get(1).equals("00:00"))) {
                    isInside = true;
                    break;
                }

            }

        } else {
            /** Need to check if there's not available time ranges */
            isInside = true;
        }

        return isInside;
    }

    /** Checks if current date is inside week days chosen */
    public static boolean isInsideDaysOfWeek(ArrayList<Integer> daysOfWeek) {

        // Null or empty input allows every day. Values use Calendar.DAY_OF_WEEK numbering, where 1
        // is Sunday.
        boolean isInside = false;
        Calendar calendar = Calendar.getInstance();
        int current_day = calendar.get(Calendar.DAY_OF_WEEK);

        /** Loop days of week chosen */
        if (daysOfWeek != null && daysOfWeek.size() > 0) {

            for (int day : daysOfWeek) {

                if (day == current_day) {
                    isInside = true;
                    break;
                }

            }

        } else {
            isInside = true;
        }

        return isInside;
    }

    /** Checks if message is within globally allowed count */
    private boolean isWithinGlobalCount(TorromexInAppModel model) {

        int maxCount = model.globalMaxViewsPerTimedelta;
        int allowedTime = model.globalTimedelta;

        InAppDatabaseHelper helper = InAppDatabaseHelper.getInstance(application.getApplicationContext());
        DBManager sqLiteHelper = DBManager.getInstance(helper);
        // Counts views across all messages within the global interval. The interval unit is
        // whatever DBManager uses.
        int count = (int) sqLiteHelper.countViewsSince(allowedTime);

        SdkLogger.log(1, "Count: " + count + "; max count: " + maxCount);

        // -1 means unlimited. With maxCount 3, two earlier views still pass and a third blocks
        // further shows.
        return count < maxCount || maxCount == -1;
    }

    /** Checks if message is within allowed category count */
    private boolean isWithinCategoryCount(TorromexInAppModel model) {

        String category = model.category;

        // Messages without a category skip this limit entirely.
        if (category != null && !category.equals("")) {

            int maxCount = model.categoryMaxViewsPerTimedelta;
            int allowedTime = model.categoryTimedelta;

            InAppDatabaseHelper helper = InAppDatabaseHelper.getInstance(application.getApplicationContext());
            DBManager sqLiteHelper = DBManager.getInstance(helper);
            int count = (int) sqLiteHelper.countCategoryViewsSince(category, allowedTime);

            SdkLogger.log(1, "Count: " + count + "; max count: " + maxCount);

            // -1 means unlimited. A count equal to maxCount blocks.
            return count < maxCount || maxCount == -1;

        } else {
            return true;
        }
    }

    /** Checks if message is within message id count */
    private boolean isWithinMessageCount(TorromexInAppModel model) {

        String msgID = model.messageId;
        int maxCount = model.messageMaxViewsPerTimedelta;
        int allowedTime = model.messageTimedelta;

        InAppDatabaseHelper helper = InAppDatabaseHelper.getInstance(application.getApplicationContext());
        DBManager sqLiteHelper = DBManager.getInstance(helper);
        int count = (int) sqLiteHelper.countIdViewsSince(msgID, allowedTime);

        SdkLogger.log(1, "Count: " + count + "; max count: " + maxCount);

        // -1 means unlimited. A count equal to maxCount blocks.
        return count < maxCount || maxCount == -1;
    }

    /** Checks if message is within session count */
    private boolean isWithinSessionCount(TorromexInAppModel model, String sessionID) {

        Context context = application.getApplicationContext();
        int maxCount = model.globalMaxViewsPerSession;

        InAppDatabaseHelper helper = InAppDatabaseHelper.getInstance(context);
        DBManager sqLiteHelper = DBManager.getInstance(helper);
        // Counts all messages viewed in this session, not just this one.
        int count = (int) sqLiteHelper.countSessionViews(sessionID);

        SdkLogger.log(1, "Count: " + count + "; max count: " + maxCount);

        // -1 means unlimited. A count equal to maxCount blocks.
        return count < maxCount || maxCount == -1;
    }

    /** Checks if message is within session category count */
    private boolean isWithinSessionCategoryCount(TorromexInAppModel model, String sessionID) {

        String category = model.category;

        // Messages without a category skip the session category limit.
        if (category != null && !category.equals("")) {

            int maxCount = model.categoryMaxViewsPerSession;

            InAppDatabaseHelper helper = InAppDatabaseHelper.getInstance(application.getApplicationContext());
            DBManager sqLiteHelper = DBManager.getInstance(helper);
            int count = (int) sqLiteHelper.countCategoryViewsInSession(category, sessionID);

            SdkLogger.log(1, "Count: " + count + "; max count: " + maxCount);

            return count < maxCount || maxCount == -1;

        } else {
            return true;
        }
    }

    /** Checks if message is within session message count */
    private boolean isWithinSessionMessageCount(TorromexInAppModel model, String sessionID) {

        String msgID = model.messageId;
        int maxCount = model.messageMaxViewsPerSession;

        InAppDatabaseHelper helper = InAppDatabaseHelper.getInstance(application.getApplicationContext());
        DBManager sqLiteHelper = DBManager.getInstance(helper);
        int count = (int) sqLiteHelper.countIdViewsInSession(msgID, sessionID);

        SdkLogger.log(1, "Count: " + count + "; max count: " + maxCount);

        // -1 means unlimited. A count equal to maxCount blocks.
        return count < maxCount || maxCount == -1;
    }

    /** Sees if the app is clear of other InAppMessages */
    private boolean canShowNow() {

        // Any exception here is reported and treated as "cannot show".
        try {

            /** 1. If is showing other message */
            if (isShowingAnotherMessage()) {
                SdkLogger.log(1, "Can't show inapp messages: is showing another message");
                return false;
            }

            /** 2. If is in correct orientation (portrait) */
            if (!isPortrait()) {
                SdkLogger.log(1, "Can't show inapp messages: not in the correct orientation");
                return false;
            }

            /** 3. If app is in the background */
            if (isAppInBackground()) {
                SdkLogger.log(1, "Can't show inapp messages: app in the background");
                return false;
            }

            /** 4. If keyboard is visible */
            if (isKeyboardVisible()) {
                SdkLogger.log(1, "Can't show inapp messages: keyboard is visible");
                return false;
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            reportException(application.getApplicationContext(), e);
        }

        return false;
    }

    private static void reportException(Context context, Exception e) {
        ErrorLogger.logError(context, e);
    }

    /** Checks if message is inside all display rules */
    private boolean passesDisplayRules(TorromexInAppModel model) {

        // The session-based limits below need a session id, so a missing id blocks the message
        // before any rule runs. Any exception is reported and treated as a failure.
        try {

            /** Get session ID */
            String sessionID = SharedPrefs.loadString(
                    "fsSessionId",
                    null,
                    application.getApplicationContext()
            );

            /** Verify if session ID is valid */
            if (sessionID == null) {
                Log.e("TorromexSDK", "Could not determine session id");
                return false;
            }

            /** 5. If is inside time and date ranges */
            if(!isInsideDaysOfWeekAndTimeRanges(model.daysAndTime)) {
                SdkLogger.log(1, "Can't show inapp messages: day and time ranges");
                return false;
            }

            /** 6. Check if inside target POIs */
            if (!isInsidePOIIDs(model.poiIds)) {
                SdkLogger.log(1, "Can't show inapp messages: POI");
                return false;
            }


            /** 7. Verify global interval count */
            if (!isWithinGlobalCount(model)) {
                SdkLogger.log(1, "Can't show inapp messages: global count");
                return false;
            }

            /** 8. Verify category interval count */
            if (!isWithinCategoryCount(model)) {
                SdkLogger.log(1, "Can't show inapp messages: category count");
                return false;
            }

            /** 9. Verify message ID id interval count */
            if (!isWithinMessageCount(model)) {
                SdkLogger.log(1, "Can't show inapp messages: message id count");
                return false;
            }

            /** 10. Verify session count */
            if (!isWithinSessionCount(model, sessionID)) {
                SdkLogger.log(1, "Can't show inapp messages: session count");
                return false;
            }

            /** 11. Verify session category count */
            if (!isWithinSessionCategoryCount(model, sessionID)) {
                SdkLogger.log(1, "Can't show inapp messages: session category count");
                return false;
            }

            /** 12. Verify session message ID count */
            if (!isWithinSessionMessageCount(model, sessionID)) {
                SdkLogger.log(1, "Can't show inapp messages: session message id count");
                return false;
            }

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            reportException(application.getApplicationContext(), ex);
        }

        return false;
    }

    /**
     * A false result also calls onRejected with "timeout". The difference is in milliseconds and
     * timeout is in seconds: a timeout of 30 allows 30000 ms.
     */
    private boolean isWithinTimeout(TorromexInAppModel model) {

        /** Current time */
        long currentTime = Calendar.getInstance().getTime().getTime();

        /** For session duration and location type */
        if (model.timeoutFromSessionStart) {

            // Measures time from session start. A missing start time counts as timed out rather
            // than allowed.
            Long sessionStartTime = AppUsage.getInstance(application.getApplicationContext()).getSessionStartTime();

            if (sessionStartTime != null) {

                long secondsOnSession = currentTime - sessionStartTime;

                if (secondsOnSession > model.timeout * 1000) {
                    /** Message timed-out */
                    onRejected(model, "timeout");
                    SdkLogger.log(1, "Message timed-out");
                    return false;
                } else {
                    /** Still within allowed time */
                    return true;
                }

            } else {
                /** Can't determine session time, reject message */
                onRejected(model, "timeout");
                SdkLogger.log(1, "Message timed-out");
                return false;
            }

        } else {

            // Otherwise measures from lastTriggerTime, which verifyTriggeredInAppsAndShow sets. A
            // model evaluated without a trigger uses the last trigger time, or 0 if none has
            // occurred yet.
            if (currentTime - lastTriggerTime > model.timeout * 1000) {
                /** Message timed-out */
                onRejected(model, "timeout");
                SdkLogger.log(1, "Message timed-out");
                return false;
            } else {
                /** Still within allowed time */
                return true;
            }

        }

    }

    private void displayMessage(TorromexInAppModel model) {

        try {

            Context context = application.getApplicationContext();
            Activity currentActivity = getTopActivity2();
            // Saved so the orientation can be restored after the message is dismissed or fails.
            int originalOrientation = currentActivity.getRequestedOrientation();

            /** Check if current activity is available */
            if (currentActivity != null) {

                /** Callback when message is being shown */
                OnShowInAppMessage onShowInAppMessage = new OnShowInAppMessage() {

                    /**
                     * Runs the TorromexShowInApp.java class by reflection
                     * @param instance
                     * The created InApp object
                     */
                    @Override
                    public void onShowMessage(Object instance) {

                        // The message shows after it has been set up, so the timeout and the
                        // single-message flag are checked again at that point.
                        try {

                            /** Check once more if is still within allowed time and not showing other messages */
                            if (isWithinTimeout(model) && !isShowingAnotherMessage()) {

                                /** Set that is showing now */
                                showingAnotherMessage = true;

                                SdkLogger.log(1, "Show message!");

                                /** Fix screen orientation */
                                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                                // Button taps dismiss the popup themselves, so every dismiss
                                // puts the original orientation back.
                                ((TorromexShowInApp) instance).popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        currentActivity.setRequestedOrientation(originalOrientation);
                                    }
                                });

                                /** Run the TorromexShowInApp.java class to show the message */
                                /** Passes in the InApp object */
                                Method showMessageMethod = instance.getClass().getMethod("showMessage");
                                showMessageMethod.invoke(instance);

                                // Recorded only after showMessage returns without throwing, so
                                // failed shows do not count toward view limits.
                                onMessageShown(model, context);

                            }

                        } catch (Exception e) {
                            /** Fix screen orientation */
                            currentActivity.setRequestedOrientation(originalOrientation);
                            /** Set that is not showing anymore */
                            showingAnotherMessage = false;
                            e.printStackTrace();
                            Log.e("TorromexSDK", e.toString());
                        }

                    }

                    @Override
                    public void onDismissMessage() {

                        // The dismiss event is sent before the callback and the state reset. The
                        // callback receives a new, empty TorromexInAppMessage rather than this
                        // model's data.
                        sendDismissEventForModel(context, model);

                        /** Callback onDismissMessage */
                        if (TorromexSDK.getCallbacks() != null) {
                            TorromexInAppModel.TorromexInAppMessage message =
                                    new TorromexInAppModel.TorromexInAppMessage();
                            TorromexSDK.getCallbacks().onDismissMessage(message);
                        }

                        /** Fix screen orientation */
                        currentActivity.setRequestedOrientation(originalOrientation);
                        /** Set that is not showing anymore */
                        showingAnotherMessage = false;

                    }

                };

                /** Sends parameters to the object and creates the actual message */
                /** Note: Does not actually show it, but saves info about it */
                TorromexShowInApp inAppObject = new TorromexShowInApp();
                inAppObject.setId(model.messageId);
                inAppObject.setType(model.type);
                inAppObject.setTimeout(model.timeout);
                inAppObject.setInAppContent(model.inAppContent);
                inAppObject.setMessageCallbacks(onShowInAppMessage);
                inAppObject.setHtmlURL(model.htmlUrl);
                inAppObject.setBackgroundColor(model.backgroundColor);
                inAppObject.setBackgroundURL(model.backgroundUrl);
                inAppObject.setThemeColor(model.themeColor);
                inAppObject.setCloseButtonPosition(model.closeButtonPosition);
                // This call only prepares the message. Display happens when the object calls
                // onShowMessage on the callbacks set above.
                inAppObject.setUpMessage(currentActivity);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            reportException(application.getApplicationContext(), ex);
        }

    }

    /** Start server validations or show if valid */
    private void validateAndShow(TorromexInAppModel model) {
        SdkLogger.log(1, "Must Server-validate: " + model.mustServerValidate);
        // Server validation is asynchronous. All local checks run in tryShow after the response
        // arrives, so they reflect the state at that time.
        if(model.mustServerValidate) {

            ServerSideValidation serverSideValidation =
                    new ServerSideValidation(application.getApplicationContext(), new OnServerValidation() {
                        @Override
                        public void onSuccess(boolean isInsideSegmentation) {
                            SdkLogger.log(1, "User inside segmentation: " + isInsideSegmentation);
                            if(isInsideSegmentation) {
                                tryShow(model);
                            } else {
                                onRejected(model, "not in segmentation");
                            }
                        }

                        @Override
                        public void onFailure() {
                            SdkLogger.log(1, "Failed to check user inside segmentation");
                            // A failed validation request rejects the message and does not fall
                            // back to showing it.
                            onRejected(model, "error when checking segmentation");
                        }
                    });
            serverSideValidation.execute(
                    JsonBuilder.buildKeyValueJson("message_id", model.messageId)
            );

        } else {
            tryShow(model);
        }

    }

    private void tryShow(TorromexInAppModel model) {
        /** Show if app is clear of other InAppMessages and message can be shown within rules */
        if (canShowNow() && passesDisplayRules(model)) {
            displayMessage(model);

        } else {
            SdkLogger.log(1, "Can't show message :(");
        }
    }

    /** Runs when InApp is rejected */
    private void onRejected(TorromexInAppModel model, String reason) {
    }

    /** Runs when InApp is shown */
    private static void onMessageShown(TorromexInAppModel model, Context context) {

        /** Send ShowEvent on the server */
        sendShowEvent(context, model);

        try {

            /** Callback onShowMessage */
            if (TorromexSDK.getCallbacks() != null) {
                TorromexInAppModel.TorromexInAppMessage message =
                        new TorromexInAppModel.TorromexInAppMessage();
                TorromexSDK.getCallbacks().onShowMessage(message);
            }

            /** Get current session */
            String sessionID = SharedPrefs.loadString(
                    "fsSessionId",
                    "",
                    context
            );

            // Without a session id no history row is written, so this view will not count toward
            // any view limit.
            if (sessionID == null || sessionID.equals("")) {
                Log.e("TorromexSDK", "Could not determine session id");
                return;
            }

            /** Save history */
            InAppDatabaseHelper helper = InAppDatabaseHelper.getInstance(context);
            DBManager sqLiteHelper = DBManager.getInstance(helper);
            // The history row is what the count checks read, so each show counts against its own
            // limits on the next evaluation.
            sqLiteHelper.insertHistory(model, sessionID);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /** Runs when InApp action is taken */
    private static void sendActionEvent(HashMap<String, Object> button, Context context) {
        new InAppEvent().saveAndSendInAppMessageEvent(context, "inAppMessageAction", button);
    }

    private static void sendShowEvent(Context context, TorromexInAppModel model) {
        // Double-brace initialisation creates an anonymous HashMap subclass that captures model.
        new InAppEvent().saveAndSendInAppMessageEvent(context, "inAppMessageShow",
                new HashMap<String, String>() {{
                    put("message_id", model.messageId);
                }});
    }

    /** Runs when user taps on the close (x) button */
    private static void sendDismissEvent(Context context, String messageId) {
        new InAppEvent().saveAndSendInAppMessageEvent(context, "inAppMessageDismiss",
                new HashMap<String, String>() {{
                    put("message_id", messageId);
                }});
    }

    /**
     * Used when the message's own close path dismisses it, as opposed to the "dismiss" button
     * action.
     */
    private static void sendDismissEventForModel(Context context, TorromexInAppModel model) {
        new InAppEvent().saveAndSendInAppMessageEvent(context, "inAppMessageDismiss",
                new HashMap<String, String>() {{
                    put("message_id", model.messageId);
                }});
    }

    /**
     *
     * @param activity The current Activity
     * @param messageId Message ID
     * @param data Button ID, Name, Partner Tag, Deeplink, Actions
     */
    public static void takeActionForButton(final Activity activity, final String messageId, final HashMap<String, Object> data) {
        takeActionForButton(activity, messageId, data, null);
    }

    /**
     *
     * @param activity The current Activity
     * @param messageId Message ID
     * @param data Button ID, Name, Partner Tag, Deeplink, Actions
     * @param extraEventProps Extra event properties
     */

    public static void takeActionForButton(final Activity activity, final String messageId, final HashMap<String, Object> data, HashMap<String, Object> extraEventProps) {

        /** Event properties */
        final String buttonId = (String) data.get("id");
        final String buttonName = (String) data.get("text");
        final String partnerTag = (String) data.get("partnerTag");

        /** 1. Create a partnerTag if set on the button */
        if(partnerTag != null && !partnerTag.equals("")) {
            KeyValuesManager manager = new KeyValuesManager(activity.getApplicationContext());
            manager.setKeyValues(partnerTag, true);
            manager.commitChanges();
        }

        final String deeplink = (String) data.get("deeplink");

        ArrayList<String> actions = new ArrayList<>();
        // A non-list "actions" value throws here and leaves the empty list in place, so no actions
        // run.
        try {
            actions = (ArrayList<String>) data.get("actions");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", e.toString());
        }

        /** Set event properties */
        HashMap<String, Object> eventProps = new HashMap<String, Object>() {{
            put("message_id", messageId);
            put("button_id", buttonId);
            put("button_name", buttonName);
        }};

        /** 1.2 Add extra event props */
        if (extraEventProps != null) {
            // Extra properties are added last, so they overwrite message_id, button_id or
            // button_name if the same keys are given.
            eventProps.putAll(extraEventProps);
        }

        /** 2. Send InAppAction event */
        sendActionEvent(eventProps, activity.getApplicationContext());

        /** 3. Redirect to deeplink or perform actions */
        if (StringUtils.isNotEmpty(deeplink)) {

            /** Redirect to deeplink */
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)));
            } catch (ActivityNotFoundException e) {
                Log.e("TorromexSDK", e.toString());
            }

        } else if (actions != null && actions.size() > 0) {

            // Several actions can run for one tap, in the order location, dismiss, rating.
            if (actions.contains("request_location")) {
                /** Request location permission */
                requestLocationPermission(activity);
            }

            if (actions.contains("dismiss")) {
                /** Dismiss this message */
                sendDismissEvent(activity.getApplicationContext(), messageId);
            }

            if (actions.contains("store_rating")) {
                /** Open store rating screen */
                askForAppReview(activity);
            }

        }

        /** 4. Callback onButtonClick */
        if (TorromexSDK.getCallbacks() != null) {
            TorromexInAppModel.TorromexInAppButton button =
                    new TorromexInAppModel.TorromexInAppButton();
            // The callback receives a new, empty TorromexInAppButton rather than the tapped
            // button's data.
            TorromexSDK.getCallbacks().onButtonClick(button);
        }

        /** 5. Nullify message shown flag */
        showingAnotherMessage = false;

        return;

    }

    public static void askForAppReview(final Activity activity) {

        ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Both steps are asynchronous. Failure of the request is only logged, and the review flow
        // is not retried.
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {

                if (task.isSuccessful()) {
                    /** We got the ReviewInfo object */
                    ReviewInfo reviewInfo = task.getResult();

                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            /** The flow has finished */
                            Log.i("TorromexSDK", "Successfully asked for app review");
                        }
                    });

                } else {
                    /** There was a problem, log the error */
                    Log.e("TorromexSDK", "Could not ask for app review");
                }

            }
        });

    }

    public static void requestLocationPermission(Activity activity) {

        /** Check if foreground location permission */
        boolean grantedForegroundLocationPermission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        /** Location permission: ACCESS_FINE_LOCATION; ACCESS_BACKGROUND_LOCATION > Android Q+ */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (grantedForegroundLocationPermission) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    /** Check if background is allowed */
                    boolean grantedBackgroundLocationPermission = ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    if (grantedBackgroundLocationPermission) {
                        // Monitoring starts only when device location services are on. Otherwise
                        // nothing happens and nothing is requested.
                        if (PermissionUtils.isLocationEnabled(activity.getApplicationContext())) {
                            TorromexSDK.startMonitoringLocation(activity.getApplicationContext());
                        }
                    } else {
                        /** Request full access */
                        ActivityCompat.requestPermissions(activity,
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                },
                                122);
                    }

                } else {

                    if (PermissionUtils.isLocationEnabled(activity.getApplicationContext())) {
                        TorromexSDK.startMonitoringLocation(activity.getApplicationContext());
                    }

                }

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    ActivityCompat.requestPermissions(activity,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            },
                            122);

                } else {

                    ActivityCompat.requestPermissions(activity,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            122);

                }

            }

        } else {

            if (PermissionUtils.isLocationEnabled(activity.getApplicationContext())) {
                TorromexSDK.startMonitoringLocation(activity.getApplicationContext());
            }

        }

    }

    public Application getApplication() {
        return application;
    }

    public boolean isShowingAnotherMessage() {
        return showingAnotherMessage;
    }

    /**
     * A null or empty target list qualifies every user. Otherwise one shared id between the target
     * list and the user's current POIs is enough.
     */
    public boolean isInsidePOIIDs(ArrayList<String> targetPOIIds) {

        /** Get POIIds that the user is inside from SQLite */
        ArrayList<String> insidePoiIds;
        DBHelper_Geofence helper_geofence = DBHelper_Geofence.getInstance(application.getApplicationContext());
        DBManager_Geofence sqLiteHelper_geofence = DBManager_Geofence.getInstance(helper_geofence);
        insidePoiIds = sqLiteHelper_geofence.insidePOIIDs(EventModel.getInstance(application.getApplicationContext()));

        /** Check if targetPOIIDs exist on the current in app */
        if (targetPOIIds != null && targetPOIIds.size() > 0) {

            for (String poiId : insidePoiIds) {

                if (targetPOIIds.contains(poiId)) {
                    /** Return true if found at least one matching POIID inside both lists */
                    return true;
                }

            }

            /** Did not find any matching id */
            return false;

        } else {
            /** No POIIDs, all users qualify */
            return true;
        }

    }

    /** Returns true if current date is within the allowed start and end dates */
    public boolean isInsideCampaignDates(long startDateMillis, long endDateMillis) {

        /** Current time and date */
        long currentTime = Calendar.getInstance().getTime().getTime();
        // Start is inclusive and end is exclusive. With start 1000 and end 2000, time 1000 passes
        // and 2000 does not.
        if (startDateMillis <= currentTime && currentTime < endDateMillis) {
            return true;
        }

        return false;

    }

    public void verifyLaunchInAppsAndShow() {
        SdkLogger.log(1, "verifyLaunchInAppsAndShow");
        try {
            /** Get all launch InApps allowed to trigger / scheduled */
            InAppDatabaseHelper inappHelper = InAppDatabaseHelper.getInstance(application.getApplicationContext());
            DBManager inAppsDBManager = DBManager.getInstance(inappHelper);
            ArrayList<TorromexInAppModel> models = inAppsDBManager.getStartupInApps();
            // Each model is validated independently. While one message is displayed, the showing
            // flag makes the others fail canShowNow.
            for(final TorromexInAppModel model: models) {
                SdkLogger.log(1, "Verify if should show message: " + model.messageId);
                validateAndShow(model);
            }

        } catch (Exception e) {
            e.printStackTrace();
            reportException(application.getApplicationContext(), e);
        }

    }

    public void verifyTriggeredInAppsAndShow(String currentEventName) {
        // Set before evaluation, so timeouts of trigger-based messages are measured from this
        // event.
        lastTriggerTime = Calendar.getInstance().getTime().getTime();
        SdkLogger.log(1, "verifyTriggeredInAppsAndShow");
        try {
            /** Get all InApps triggered by the event */
            InAppDatabaseHelper inappHelper = InAppDatabaseHelper.getInstance(application.getApplicationContext());
            DBManager inAppsDBManager = DBManager.getInstance(inappHelper);
            ArrayList<TorromexInAppModel> models = inAppsDBManager.getInAppsByEvent(currentEventName);
            for(final TorromexInAppModel model: models) {
                SdkLogger.log(1, "Verify if should show message: " + model.messageId);
                validateAndShow(model);
            }

        } catch (Exception e) {
            e.printStackTrace();
            reportException(application.getApplicationContext(), e);
        }

    }
}
