/*
 * Reads typed values out of Gson trees without letting exceptions escape. Each helper wraps one
 * Gson accessor in a try/catch, so a missing key (get returns null), a JSON null or a value of the
 * wrong shape all land in the catch. The array and object readers then return a new empty
 * container. The string, boolean, int and float readers return the caller's default.
 */
package com.torromex.flowsensesdk.InAppMessages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Json parsing helper
 * Used to parse json jObj and extract given data, return default values if not provided or on error.
 */

public class JsonObjectHelper {

    static JsonArray parseJsonArray(JsonElement jElement) {
        JsonArray jArray;
        try {
            jArray = jElement.getAsJsonArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            jArray = new JsonArray();
        }
        return jArray;
    }

    /**
     * Both a missing key and a non-array value print a stack trace and give an empty array.
     */
    static JsonArray getJsonArray(JsonObject jObj, String element) {
        JsonArray jArray;
        try {
            jArray = jObj.get(element).getAsJsonArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            jArray = new JsonArray();
        }
        return jArray;
    }

    /**
     * Numbers and booleans come back as their text, so 5 gives "5".
     */
    static String getString(JsonObject jObj, String element, String defaultValue) {
        String resultString;
        try {
            resultString = jObj.get(element).getAsString();
        }
        catch (Exception e) {
            resultString = defaultValue;
        }
        return resultString;
    }

    static boolean getBoolean(JsonObject jObj, String element, boolean defaultValue) {
        boolean resultBool;
        try {
            resultBool = jObj.get(element).getAsBoolean();
        } catch (Exception e) {
            resultBool = defaultValue;
        }
        return resultBool;
    }

    /**
     * A numeric string such as "12" still parses to 12, while "abc" gives defaultValue.
     */
    static int getInt(JsonObject jObj, String element, int defaultValue) {
        int resultInt;
        try {
            resultInt = jObj.get(element).getAsInt();
        } catch (Exception e) {
            resultInt = defaultValue;
        }
        return resultInt;
    }

    static float getFloat(JsonObject jObj, String element, float defaultValue) {
        float resultFloat;
        try {
            resultFloat = jObj.get(element).getAsFloat();
        } catch (Exception e) {
            resultFloat = defaultValue;
        }
        return resultFloat;
    }

    /**
     * Unlike the array readers, no stack trace is printed here on failure.
     */
    static JsonObject parseJsonObject(JsonElement element) {
        JsonObject jsonObject;
        try {
            jsonObject = element.getAsJsonObject();
        } catch (Exception e) {
            jsonObject = new JsonObject();
        }
        return jsonObject;
    }
}
