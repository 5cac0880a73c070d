/*
 * Serialises four typed groups of partner tags into one nested JSON string of the form
 * {"partner_tags":{"key_values":{},"key_booleans":{},"key_numbers":{},"key_dates":{}}}. The groups
 * are written in that fixed order.
 */
package com.torromex.flowsensesdk.payload;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONStringer;

public class PartnerTagsPayloadBuilder {

    public PartnerTagsPayloadBuilder(){}

    public String buildTagsPayload(HashMap<String, HashMap<String, Object>> tags) {
        JSONStringer builder = new JSONStringer();
        // This lookup runs before the try block, so a null tags map throws out of the method. A
        // missing group only fails later, inside the try block.
        HashMap<String, String> key_values = (HashMap) tags.get("key_values");
        try {
            builder.object().key("partner_tags");
            builder.object().key("key_values");
            builder.object();
            // Each group must be present. A missing group throws inside the try block; the
            // exception is logged and the builder's partial text is returned.
            for (Map.Entry<String, String> entry : key_values.entrySet() ) {
                builder.key(entry.getKey()).value(entry.getValue());
            }
            builder.endObject();
            builder.key("key_booleans");
            builder.object();

            HashMap<String, Boolean> key_booleans = (HashMap) tags.get("key_booleans");
            for (Map.Entry<String, Boolean> entry : key_booleans.entrySet() ) {
                builder.key(entry.getKey()).value(entry.getValue());
            }
            builder.endObject();
            builder.key("key_numbers");
            builder.object();

            HashMap<String, Double> key_numbers = (HashMap) tags.get("key_numbers");
            for (Map.Entry<String, Double> entry : key_numbers.entrySet() ) {
                // JSONStringer rejects NaN and infinite numbers with an exception, which is
                // handled like a missing group.
                builder.key(entry.getKey()).value(entry.getValue());
            }
            builder.endObject();
            builder.key("key_dates");
            builder.object();

            HashMap<String, String> key_dates = (HashMap) tags.get("key_dates");
            // Date values are copied through as strings exactly as given, with no formatting
            // applied.
            for (Map.Entry<String, String> entry : key_dates.entrySet() ) {
                builder.key(entry.getKey()).value(entry.getValue());
            }
            // The three endObject calls close key_dates, partner_tags and the outer object, in
            // that order.
            builder.endObject().endObject().endObject();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
        return builder.toString();
    }
}
