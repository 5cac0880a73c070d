/*
 * Registers host callbacks and a host receiver class, then checks the order and content of what
 * the host is told. Two pushes are used: one from a data push that is tapped, and one built by
 * ShowNotification_fs that is tapped. Every callback writes into one list, and the expected list
 * at the end fixes both which callbacks fire and in what order.
 */
package com.torromex.flowsensesdk.push;

import android.content.Intent;
import android.os.Bundle;

import com.torromex.flowsensesdk.PushNotification.IntermediateActivity;
import com.torromex.flowsensesdk.PushNotification.PushCallbacks;
import com.torromex.flowsensesdk.PushNotification.ShowNotification_fs;
import com.torromex.flowsensesdk.PushNotification.TorromexNotification;
import com.torromex.flowsensesdk.PushNotification.TorromexPushService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The host's push callbacks and its push receiver. */
public class HostHooksTest extends PushTestSupport {

    @Test
    public void hostHearsOfEveryPushAndEveryTap() {
        register();
        // Both clickedNotification overloads write the same "clicked <uuid>" text, so this test
        // does not tell which overload the SDK called.
        List<String> calls = new ArrayList<>();
        TorromexPushService.getInstance().setPushCallback(new PushCallbacks() {
            @Override public void receivedNotification(TorromexNotification n) { calls.add("received " + n.getPushUUID()); }
            @Override public void clickedNotification(TorromexNotification n) { calls.add("clicked " + n.getPushUUID()); }
            @Override public void clickedNotification(Bundle extras) { calls.add("clicked " + extras.getString("Push UUID")); }
            @Override public void receivedNotification(Bundle extras) { calls.add("arrived " + extras.getString("title")); }
        });
        // Pushes are then also broadcast to this class name. The first broadcast intent is taken
        // as that one, so no earlier broadcast may exist.
        TorromexPushService.getInstance().setReceiverClassname("com.example.host.PushReceiver", app);

        push("{\"type\":0,\"push_uuid\":\"h-1\"}", "title", "Hi");
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.host.PushReceiver", broadcast.getComponent().getClassName());
        assertEquals("Hi", broadcast.getStringExtra("title"));

        tap(saved(onlyNotification().contentIntent));
        // Clearing the first notification leaves onlyNotification free to return the host-built
        // one.
        notificationManager().cancelAll();
        new ShowNotification_fs(app, "Deals", "Today only", "", "", "", "", "", "", "h-2", null, "myapp://deals", "",
                null, null, "", null, null).execute();
        idle();
        tap(saved(onlyNotification().contentIntent));

        // The Bundle callback, which reads "title", fires before the TorromexNotification one for
        // the same push. The host-built notification produces a click but no received entry.
        assertEquals(Arrays.asList("arrived Hi", "received h-1", "clicked h-1", "clicked h-2"), calls);
    }

    private void tap(Intent intent) {
        // A tap is modelled by creating IntermediateActivity with the intent that saved(...)
        // pulled out of the notification's PendingIntent.
        Robolectric.buildActivity(IntermediateActivity.class, intent).create();
        idle();
    }
}
