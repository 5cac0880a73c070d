/*
 * Builds the push registration payload as a two-field JSON object from a push token and its
 * enabled flag, using JSONStringer.
 */
package com.torromex.flowsensesdk.payload;

import android.util.Log;

import org.json.JSONStringer;

public class PushTokenPayloadBuilder {
    public PushTokenPayloadBuilder(){}

    /**
     * Returns {"push_token":...,"push_enabled":...}, or an empty string if building throws.
     */
    public String buildPushTokenPayload(String push_token, boolean push_enabled) {
        JSONStringer locationStringer = new JSONStringer();
        String result = "";
        try {
            // object() must come before key() and endObject() must close it; out of that order
            // JSONStringer throws JSONException, which yields the empty string.
            locationStringer.object();
            locationStringer.key("push_token").value(push_token).key("push_enabled").value(push_enabled).endObject();
            result = locationStringer.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }
}
