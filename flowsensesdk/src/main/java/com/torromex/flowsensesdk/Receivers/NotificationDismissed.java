/*
 * Turns the dismissal broadcast into an in-app event. It builds a map holding the push id from the
 * intent extra and the current time, then hands both to InAppEvent under the name push_dismissed.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torromex.flowsensesdk.InAppEvent.InAppEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The delete intent of the SDK's notifications: a swiped-away push is recorded as push_dismissed,
 * as the dismiss button records it.
 */
public class NotificationDismissed extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Local time with the numeric zone offset appended, such as +0000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        HashMap<String,String> eventData=new HashMap<>();
        // String.valueOf turns a missing extra into the text "null", so the map never holds a null
        // value.
        eventData.put("push_uuid",String.valueOf(intent.getStringExtra("push_uuid")));
        eventData.put("timestamp",sdf.format(new Date()));
        new InAppEvent().SaveAndSendEventPush(context.getApplicationContext(),"push_dismissed",eventData);
    }
}
