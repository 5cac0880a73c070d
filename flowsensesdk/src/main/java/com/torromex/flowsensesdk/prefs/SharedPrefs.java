/*
 * Wraps Android SharedPreferences for the SDK, keeping values in a private file named
 * FSNEPreferences rather than the app's default preferences. The typed save and load methods all
 * use that file, and each load returns the supplied default when the key is absent. migrate copies
 * a fixed list of string keys from the default store into FSNEPreferences and deletes them from
 * the default store, so values held there carry over.
 */
package com.torromex.flowsensesdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.SdkLogger;

import java.util.Arrays;
import java.util.List;

public class SharedPrefs {

    /**
     * Writes value into FSNEPreferences even when the default store lacks the key, so callers pass
     * the value themselves. A null value behaves like removing the key in the new store.
     */
    public static void moveStringPref(String key, String value, Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (sp.contains(key)) {
            SharedPreferences.Editor oldEditor = sp.edit();
            oldEditor.remove(key);
            oldEditor.apply();
        }

        // The default store and FSNEPreferences are separate files, edited through separate apply
        // calls.
        SharedPreferences newPrefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor newEditor = newPrefs.edit();
        newEditor.putString(key, value);
        newEditor.apply();
    }

    /**
     * The Long is auto-unboxed for putLong, so a null value throws NullPointerException before
     * anything is written.
     */
    public static void saveBoxedLong(String key, Long value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * commit writes to disk synchronously and blocks the calling thread until done, unlike apply
     * elsewhere. The value is therefore persisted when this returns, and commit's boolean result
     * is ignored.
     */
    public static void saveStringNow(String key, String value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveBoolean(String key, boolean value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Each loader returns defaultValue when the key is absent. If the key holds a value of another
     * type, the read throws ClassCastException.
     */
    public static boolean loadBoolean(String key, boolean defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void saveLong(String key, long value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long loadLong(String key, long defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }

    public static void saveInt(String key, int value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int loadInt(String key, int defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static String loadString(String key, String defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Migrates keys from the default shared preferences store.
     */
    public static void migrate(Context context) {
        moveLegacyKeys(context);
    }

    /** Migrate keys that were previously stored in the default shared preferences store. */
    private static void moveLegacyKeys(Context context) {
        SdkLogger.log(1, "Updating SharedPrefs");
        // This is the app-wide default store, where the listed keys are looked up.
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> keysToMove = Arrays.asList(
            "FSPersonaUUID",
            "FSDeviceUniqueID",
            "FSPartnerUUID",
            "FSAdvertisingID",
            "FSPushToken",
            "FSCampaignID",
            "FSCallbackReceiver",
            "FSPTResend",
            "FSPUIDResend",
            "FSPartnerUserID"
        );

        // Keys absent from the default store are skipped. A second migrate after a full move
        // therefore changes nothing and never overwrites values already in FSNEPreferences.
        for (String key : keysToMove) {
            if (default_sp.contains(key)) {
                // If a listed key holds a non-string value, getString throws ClassCastException
                // out of migrate. Keys handled earlier in the list stay moved.
                String value = default_sp.getString(key, "");
                moveStringPref(key, value, context);

                // moveStringPref has already removed this key, so the key is gone from the default
                // store either way.
                SharedPreferences.Editor oldEditor = default_sp.edit();
                oldEditor.remove(key);
                oldEditor.apply();
            }
        }
    }

}
