/*
 * Static helpers for one-object JSON bodies. Each call writes into its own JSONStringer, so calls
 * share no state and may run on any thread.
 */
package com.torromex.flowsensesdk.Helpers;

import android.util.Log;

import org.json.JSONStringer;

/**
 * Builds single-pair objects such as {"k":"v"}. Returns an empty string if building throws, e.g.
 * for a null key.
 */
public class JsonBuilder {

    public static String buildKeyValueJson(String key, String value) {
        JSONStringer builder = new JSONStringer();
        String result = "";
        try {
            // A null value is written as the JSON literal null, not as the quoted text "null".
            builder.object().key(key).value(value).endObject();
            result = builder.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }

    /**
     * Like buildKeyValueJson, with the partner user id added: {"k":"v","partner_user_id":"p"}.
     */
    public static String buildKeyValueWithPartnerJson(String key, String value, String partnerUserId) {
        JSONStringer builder = new JSONStringer();
        String result = "";
        try {
            // Key order follows the calls: the given key first, then "partner_user_id". A null
            // partner id also comes out as JSON null.
            builder.object().key(key).value(value).key("partner_user_id").value(partnerUserId).endObject();
            result = builder.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }

    /**
     * The value is written as a JSON literal, e.g. {"k":true}, not as a string.
     */
    public static String buildBooleanJson(String key, boolean value) {
        JSONStringer builder = new JSONStringer();
        String result = "";
        try {
            builder.object().key(key).value(value).endObject();
            result = builder.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }
}
