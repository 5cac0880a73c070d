/*
 * Posts a carousel push, then clicks the arrows in views inflated from the notification's big
 * RemoteViews, exactly as the shade would. Each image has its own width, so imageWidth tells which
 * image is showing. onlyPosted asserts each time that exactly one notification is active, which
 * shows every arrow click re-posted the notification in place.
 */
package com.torromex.flowsensesdk.push;

import android.app.Notification;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torromex.flowsensesdk.PushNotification.TorromexNotification;
import com.torromex.flowsensesdk.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The carousel arrows re-post the same notification with the next image. */
public class CarouselTest extends PushTestSupport {

    @Test
    public void arrowsShowTheNextAndThePreviousImageInTheSameNotification() {
        register();
        // imageWidth expects the three images to be 3, 5 and 9 pixels wide, in that order.
        push("{\"type\":0,\"push_uuid\":\"c-1\",\"carroussel\":[\"" + dataUri(3) + "\",\"" + dataUri(5) + "\",\"" + dataUri(9) + "\"],"
                + "\"actionButtons\":[{\"id\":\"buy\",\"text\":\"Buy\"}]}", "title", "Pick one", "big_message", "Three colours");
        StatusBarNotification first = onlyPosted();
        Notification n = first.getNotification();
        assertEquals(R.layout.fs_carroussel, n.bigContentView.getLayoutId());
        assertEquals(TorromexNotification.CAROUSEL_CHANNEL_ID, n.getChannelId());
        assertEquals(3, imageWidth(n));

        // Right from the first image goes to the second, width 5. The same notification id, title
        // and button show the notification was replaced, not rebuilt from scratch.
        tapArrow(n, R.id.right);
        StatusBarNotification next = onlyPosted();
        assertEquals(first.getId(), next.getId());
        assertEquals(5, imageWidth(next.getNotification()));
        assertEquals("Pick one", next.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Buy", next.getNotification().actions[0].title.toString());

        // Left twice from the second image goes to the first, then wraps round to the third, width
        // 9.
        tapArrow(next.getNotification(), R.id.left);
        tapArrow(onlyPosted().getNotification(), R.id.left);
        assertEquals("the previous of the first is the last", 9, imageWidth(onlyPosted().getNotification()));
    }

    private StatusBarNotification onlyPosted() {
        StatusBarNotification[] active = notificationManager().getActiveNotifications();
        assertEquals(1, active.length);
        return active[0];
    }

    /** The arrow's click as the notification shade performs it: its PendingIntent goes to CarrousselClick. */
    private void tapArrow(Notification n, int arrow) {
        // Applying the RemoteViews builds a real view tree. performClick on the arrow then fires
        // the PendingIntent the SDK attached to it.
        View shown = n.bigContentView.apply(app, new FrameLayout(app));
        shown.findViewById(arrow).performClick();
        idle();
    }

    private int imageWidth(Notification n) {
        View shown = n.bigContentView.apply(app, new FrameLayout(app));
        ImageView image = shown.findViewById(R.id.carousel_landscape_image);
        // The cast assumes the image was set as a bitmap. Any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }
}
