/*
 * Exposes typed setters that record key/value pairs in the KeyValuesDatabase singleton, and a
 * commit step that uploads the pending ones. Each setter reads the stored entry, writes only when
 * the key is new or was stored with the same type code, and skips the write when the value matches
 * and has already been sent. commitChanges collects unsent rows grouped by type, turns them into a
 * payload with PartnerTagsPayloadBuilder and hands it to an UpdateKeyValuesTask. The wrapper
 * overloads unbox and forward to the boolean or double setter.
 */
package com.torromex.flowsensesdk.KeyValues;

import android.content.Context;
import android.util.Log;

import com.torromex.flowsensesdk.payload.PartnerTagsPayloadBuilder;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.Network.UpdateKeyValuesTask;
import com.torromex.flowsensesdk.SdkLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class KeyValuesManager {

    private Context context;

    public KeyValuesManager(Context context) {
        this.context = context;
    }

    /**
     * A new task is built for every upload because an AsyncTask instance can be executed only
     * once.
     */
    private void uploadPayload(String payload){
        //Upload KeyValues
        UpdateKeyValuesTask updateKeyValuesTask =  new UpdateKeyValuesTask(this.context);

        //Execute the task
        updateKeyValuesTask.execute(payload);
    }

    /**
     * Example: with "plan" stored as type 0, value "gold", unsent 0, passing "gold" returns early
     * and passing "silver" replaces the row and marks it unsent. If "plan" holds another type,
     * nothing is written and nothing is logged; the catch logs only thrown exceptions, such as a
     * failed cast.
     */
    public void setKeyValues (String key, String value) {


        KeyValuesDatabase keyValuesDatabase = KeyValuesDatabase.getInstance(KeyValuesOpenHelper.getInstance(context));

        try {
            HashMap<String, Object> fsDevice = keyValuesDatabase.getEntry(key);
            int type = -1;
            int unsent = -1;
            String storedValue = null;
            if(!fsDevice.isEmpty()){
                type = (int) fsDevice.get("type");
                unsent = (int) fsDevice.get("unsent");
                storedValue = (String) fsDevice.get("value");
            }
            if (fsDevice.isEmpty() || type == 0) {
                // unsent != 1 lets the same value be written again while an earlier write is still
                // pending.
                if(storedValue != null && storedValue.equals(value) && unsent != 1) {
                    SdkLogger.log(1, "Key Value String is the same");
                    return;
                }
                keyValuesDatabase.insertKeyValue(key, value, 0);
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            Log.e("TorromexSDK", "Something went wrong when setting the key/value pair. Are you using the same key for different value types?");
        }
    }

    public void setKeyValues (String key, boolean value) {

        KeyValuesDatabase keyValuesDatabase = KeyValuesDatabase.getInstance(KeyValuesOpenHelper.getInstance(context));

        try {
            HashMap<String, Object> fsDevice = keyValuesDatabase.getEntry(key);
            int type = -1;
            int unsent = -1;
            Boolean storedValue = null;
            if(!fsDevice.isEmpty()){
                type = (int) fsDevice.get("type");
                unsent = (int) fsDevice.get("unsent");
                storedValue = Boolean.valueOf((String) fsDevice.get("value"));
            }
            if (fsDevice.isEmpty() || type == 1) {
                // Both sides unbox, so this compares values, not references.
                if(storedValue != null && storedValue == value && unsent != 1) {
                    SdkLogger.log(1, "Key Value Boolean is the same");
                    return;
                }
                keyValuesDatabase.insertKeyValue(key, String.valueOf(value), 1);
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            Log.e("TorromexSDK", "Something went wrong when setting the key/value pair. Are you using the same key for different value types?");
        }
    }

    public void setKeyValues (String key, double value) {

        KeyValuesDatabase keyValuesDatabase = KeyValuesDatabase.getInstance(KeyValuesOpenHelper.getInstance(context));

        try {
            HashMap<String, Object> fsDevice = keyValuesDatabase.getEntry(key);
            int type = -1;
            int unsent = -1;
            Double storedValue = null;
            if(!fsDevice.isEmpty()){
                type = (int) fsDevice.get("type");
                unsent = (int) fsDevice.get("unsent");
                // String.valueOf at the write stores whole numbers with a fraction, e.g. 3 becomes
                // "3.0", and Double.valueOf reads it back, so the unboxed == compares 3.0 with
                // 3.0.
                storedValue = Double.valueOf((String) fsDevice.get("value"));
            }
            if (fsDevice.isEmpty() || type == 2) {
                if(storedValue != null && storedValue == value && unsent != 1) {
                    SdkLogger.log(1, "Key Value Boolean is the same");
                    return;
                }
                keyValuesDatabase.insertKeyValue(key, String.valueOf(value), 2);
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            Log.e("TorromexSDK", "Something went wrong when setting the key/value pair. Are you using the same key for different value types?");
        }
    }

    public void setKeyValues (String key, Date value) {

        KeyValuesDatabase keyValuesDatabase = KeyValuesDatabase.getInstance(KeyValuesOpenHelper.getInstance(context));

        try {
            HashMap<String, Object> fsDevice = keyValuesDatabase.getEntry(key);
            int type = -1;
            int unsent = -1;
            String storedValue = null;
            // Dates are formatted to whole seconds in the default time zone, so two Dates in the
            // same second count as the same value, since the stored text is compared, not the
            // Date.
            SimpleDateFormat fsDateFormat = new SimpleDateFormat(("yyyy-MM-dd HH:mm:ss"));
            String torromexDate = fsDateFormat.format(value);
            if(!fsDevice.isEmpty()){
                type = (int) fsDevice.get("type");
                unsent = (int) fsDevice.get("unsent");
                storedValue = (String) fsDevice.get("value");
            }
            if (fsDevice.isEmpty() || type == 3) {
                if(storedValue != null && storedValue.equals(torromexDate) && unsent != 1) {
                    SdkLogger.log(1, "Key Value Date is the same");
                    return;
                }
                keyValuesDatabase.insertKeyValue(key, torromexDate, 3);
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            Log.e("TorromexSDK", "Something went wrong when setting the key/value pair. Are you using the same key for different value types?");
        }
    }

    public void setKeyValues (String key, Boolean value) { setKeyValues(key, value.booleanValue()); }

    /**
     * intValue and floatValue widen to double, so integers and floats go to the double setter and
     * are stored with type 2. A null wrapper is unboxed before any try, so its
     * NullPointerException reaches the caller.
     */
    public void setKeyValues (String key, Integer value) { setKeyValues(key, value.intValue()); }

    public void setKeyValues (String key, Float value) { setKeyValues(key, value.floatValue()); }

    public void setKeyValues (String key, Double value) { setKeyValues(key, value.doubleValue()); }

    /**
     * Sends nothing until the device has a torromex id; rows stay flagged unsent until then. The
     * upload runs asynchronously.
     */
    public void commitChanges(){

        DeviceModel deviceModel = DeviceModel.getInstance(this.context);

        if(deviceModel.getTorromex_id() != null){

            KeyValuesDatabase keyValuesDatabase = KeyValuesDatabase.getInstance(KeyValuesOpenHelper.getInstance(context));

            // An empty map means no row is pending, so no task is started. This method leaves the
            // unsent flags set; resetUnsent is the only shown code that clears them.
            HashMap<String, HashMap<String, Object>> keyUnsent = keyValuesDatabase.getUnsentEntries();

            if(!keyUnsent.isEmpty()) {

                PartnerTagsPayloadBuilder tagsJsonBuilder = new PartnerTagsPayloadBuilder();

                String payload = tagsJsonBuilder.buildTagsPayload(keyUnsent);

                this.uploadPayload(payload);
            }
        }
    }

    /**
     * Returns the same type-grouped map that commitChanges uploads, without sending anything.
     */
    public HashMap<String, HashMap<String, Object>> getUnsent() {

        KeyValuesDatabase keyValuesDatabase = KeyValuesDatabase.getInstance(KeyValuesOpenHelper.getInstance(context));

        HashMap<String, HashMap<String, Object>> unsent = keyValuesDatabase.getUnsentEntries();


        return unsent;
    }

    /**
     * One map per row, with the value still as stored text.
     */
    public ArrayList<HashMap<String, Object>> getAllKeyValues() {

        KeyValuesDatabase keyValuesDatabase = KeyValuesDatabase.getInstance(KeyValuesOpenHelper.getInstance(context));

        ArrayList<HashMap<String, Object>> keyValues = keyValuesDatabase.getAllEntries();

        return keyValues;
    }

}
