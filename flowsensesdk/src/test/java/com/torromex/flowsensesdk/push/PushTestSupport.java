/*
 * Helpers for Robolectric push tests. push and deliver wrap a Bundle in an FCM RemoteMessage, pass
 * it to a newly created FSFirebaseService and then call idle() before returning. After that,
 * notifications() and onlyNotification() read what the shadowed NotificationManager holds.
 * device() looks up the server's record for the SDK's current install id, and png and dataUri
 * build small test images.
 */
package com.torromex.flowsensesdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.SdkTestSupport;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Pushes as FCM hands them to the SDK's service, and what the stand-in and the system saw. */
abstract class PushTestSupport extends SdkTestSupport {

    /** A Torromex push of the given type and push_uuid; extra pairs (key, value) go beside "data". */
    protected void push(String data, String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putString("is_torromex", "true");
        bundle.putString("data", data);
        // pairs is read two at a time as key then value, so its length must be even; push(d, "a")
        // reads pairs[1] and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        deliver(bundle);
    }

    protected void deliver(Bundle bundle) {
        // Each delivery gets a new service instance built through Robolectric, so its onCreate has
        // run before onMessageReceived.
        FSFirebaseService service = Robolectric.buildService(FSFirebaseService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    protected NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    protected Notification onlyNotification() {
        List<Notification> all = notifications();
        // Any count other than one fails the test and puts the count in the message, so no post
        // and two posts can be told apart.
        if (all.size() != 1) throw new AssertionError("notifications posted: " + all.size());
        return all.get(0);
    }

    protected static Intent saved(PendingIntent pendingIntent) {
        // Gives the Intent that Robolectric's shadow recorded for the PendingIntent, so a test can
        // check the target and extras a tap would deliver.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    protected JsonObject device() {
        return server.devices().get(DeviceModel.getInstance(app).getInstall_id());
    }

    protected static byte[] png(int size) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A new TYPE_INT_RGB image starts all black. Writing to memory should not raise an
            // IOException, so one is turned into a failed test.
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** An image as the data URI the SDK's image loader takes when the text is no URL. */
    protected static String dataUri(int size) {
        // The result is "data:image/png;base64," followed by the PNG bytes in standard padded
        // Base64.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(size));
    }
}
