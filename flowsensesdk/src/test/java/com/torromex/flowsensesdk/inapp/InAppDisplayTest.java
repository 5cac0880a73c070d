/*
 * Checks that in-app messages appear in the host activity with the layout of their type and with
 * every kind of component built, images included. Images given by URL are fetched from a local JDK
 * HttpServer that answers every path with a small generated PNG, optionally after a delay. Base64
 * images are inlined as data URIs of the same bytes. The tests read the popup's content view: its
 * texts, widths, window gravity, pictures and carousel. The last test moves AsyncTasks to a real
 * background thread to show that the message waits for a slow image.
 */
package com.torromex.flowsensesdk.inapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torromex.flowsensesdk.InAppMessages.TorromexInAppMessageCallbacks;
import com.torromex.flowsensesdk.InAppMessages.TorromexInAppModel;
import com.torromex.flowsensesdk.InAppMessages.TorromexViewPager;
import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.TorromexSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and event-triggered messages shown in the host activity, each type and component. */
public class InAppDisplayTest extends InAppSupport {

    /** The data file's startup message "welcome-center", as a host app launching for the first time sees it. */
    @Test
    public void launchMessageShowsInTheHostActivity() {
        // The callback is set before init so that the launch message's show is caught.
        List<String> shown = new ArrayList<>();
        TorromexSDK.setInAppMessageCallback(new TorromexInAppMessageCallbacks() {
            public void onShowMessage(TorromexInAppModel.TorromexInAppMessage message) { shown.add("show"); }
            public void onDismissMessage(TorromexInAppModel.TorromexInAppMessage message) { }
            public void onButtonClick(TorromexInAppModel.TorromexInAppButton button) { }
        });

        TorromexSDK.init("test-token", app);
        // The launched activity gives the launch message a host to show in; idle() then runs the
        // pending display work.
        Robolectric.buildActivity(Activity.class).setup();
        idle();

        assertEquals(List.of("Welcome!", "OK"), shownTexts());
        assertEquals(List.of("inAppMessageShow welcome-center"), messageEvents());
        // The shown message's id is also recorded in the id column of InAppsUsageTable.
        assertEquals(List.of("welcome-center"), column("id", "InAppsUsageTable"));
        assertEquals(List.of("show"), shown);
    }

    @Test
    public void eachTypeShowsWithItsLayout() {
        serve(message("m-center", "center", "show-center", TEXT), message("m-full", "full", "show-full", TEXT),
                message("m-top", "top", "show-top", TEXT), message("m-bottom", "bottom", "show-bottom", TEXT),
                message("m-html", "html", "show-html", "[]"));
        // The fifth included message is the html one; its page URL is set directly on the served
        // section.
        inAppSection().getAsJsonArray("include").get(4).getAsJsonObject().addProperty("html_url", "https://example.com/promo.html");
        register();
        Activity host = host();
        List<WebView> pages = pages(host);
        // Width of the default display in pixels, the base for the card widths below.
        int screenWidth = host.getWindowManager().getDefaultDisplay().getWidth();

        send("show-center");
        // A center card takes 85% of the screen width, truncated to int; for example, 480 px gives
        // 408.
        assertEquals((int) (screenWidth * 0.85), cardWidth());
        // Each message is closed before the next is sent, so popup() always refers to the newest
        // one.
        close();
        send("show-full");
        assertEquals(screenWidth, cardWidth());
        close();
        send("show-top");
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, windowGravity(popup()));
        close();
        send("show-bottom");
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, windowGravity(popup()));
        close();
        send("show-html");
        assertNull("the page is still loading", popup());
        loaded(pages.get(0));
        loaded(pages.get(0));
        WebView web = views(popup().getContentView(), WebView.class).get(0);
        assertEquals("https://example.com/promo.html", shadowOf(web).getLastLoadedUrl());

        // The html message is still open at the end, so it has no dismiss event.
        assertEquals(List.of("inAppMessageShow m-center", "inAppMessageDismiss m-center", "inAppMessageShow m-full",
                "inAppMessageDismiss m-full", "inAppMessageShow m-top", "inAppMessageDismiss m-top",
                "inAppMessageShow m-bottom", "inAppMessageDismiss m-bottom", "inAppMessageShow m-html"), messageEvents());
    }

    /** Width of the inflated fs_inapp_center card inside the popup. */
    private int cardWidth() {
        // The card is the parent of fsInAppCenterContent, so the card's width is measured, not the
        // content's.
        return ((View) popup().getContentView().findViewById(R.id.fsInAppCenterContent).getParent()).getWidth();
    }

    private static int windowGravity(PopupWindow popup) {
        // The popup's window gravity is read from the layout params of the content's root view.
        return ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4x3 RGB image is enough, because the tests only check that a bitmap gets
        // decoded.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** A JDK HttpServer answering every path with the image, after the delay. */
    private static HttpServer imageServer(byte[] image, long delayMillis) throws Exception {
        // Port 0 picks a free loopback port; the second 0 keeps the system's default backlog.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            try {
                // The delay runs on the server's dispatcher thread and holds back the response to
                // the SDK's request.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The content length is the exact image size, so the body is sent at a fixed length
            // and the exchange is closed right after.
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        images.start();
        return images;
    }

    /** The pictures of the popup on screen, its carousel dots left out. */
    private List<ImageView> pictures() {
        View content = popup().getContentView();
        List<ImageView> pictures = new ArrayList<>();
        for (ImageView view : views(content, ImageView.class))
            if (view.getParent() != content.findViewById(R.id.fsDotsContainer))
                pictures.add(view);
        return pictures;
    }

    /** Images by URL come from a JDK HttpServer; base64 ones are data URIs, in the message and in a carousel slide. */
    @Test
    public void everyComponentIsBuilt() throws Exception {
        byte[] image = png();
        HttpServer images = imageServer(image, 0);
        try {
            // Built from the bound port, since the server listens on a port chosen when it was
            // created.
            String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/banner.png";
            // The same PNG bytes, inlined as a data URI.
            String base64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(image);
            serve(message("all", "center", "show-all", "[{\"type\": \"image\", \"url\": \"" + url + "\"},"
                    + " {\"type\": \"text\", \"text\": \"Title\"}, {\"type\": \"text\", \"text\": \"Note\", \"color\": \"light blue\"},"
                    + " {\"type\": \"image\", \"url\": \"" + base64 + "\"},"
                    + " {\"type\": \"space\"}, {\"type\": \"rating\", \"numStars\": 5},"
                    + " {\"type\": \"carousel\", \"slides\": [[{\"type\": \"image\", \"url\": \"" + base64 + "\"}, {\"type\": \"text\", \"text\": \"Slide 1\"}],"
                    + " [{\"type\": \"image\", \"url\": \"" + url + "\"}]]},"
                    + " {\"type\": \"button\", \"id\": \"ok\", \"text\": \"OK\", \"actions\": [\"dismiss\"]}]"));
            register();
            host();

            send("show-all");

            View content = popup().getContentView();
            assertEquals(List.of("Title", "Note", "Slide 1", "OK"), shownTexts());
            // The Note text's color is not a value Android parses as a color, and black is
            // expected in its place.
            assertEquals(Color.BLACK, views(content, TextView.class).get(1).getCurrentTextColor());
            assertEquals(5, views(content, RatingBar.class).get(0).getNumStars());
            assertTrue(views(content, Space.class).size() > 0);
            TorromexViewPager pager = content.findViewById(R.id.fsCarouselViewPager);
            assertEquals(2, pager.getAdapter().getCount());
            // One dot per slide, matching the adapter's two pages.
            assertEquals(2, ((android.view.ViewGroup) content.findViewById(R.id.fsDotsContainer)).getChildCount());
            // Four pictures: the message's URL and base64 images, plus one image in each slide.
            assertEquals(4, pictures().size());
            for (ImageView picture : pictures())
                assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges; it sits in finally
            // so a failed assertion doesn't leave the server running.
            images.stop(0);
        }
    }

    /**
     * A base64 first slide doesn't let the message show before the second slide's slow URL image
     * is in. The download runs on a background thread here, as on a device.
     */
    @Test
    public void carouselWaitsForItsSlowImageAfterABase64One() throws Exception {
        byte[] image = png();
        // Each response is delayed by a second, much longer than decoding the base64 slide takes.
        HttpServer images = imageServer(image, 1000);
        try {
            String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/slow.png";
            String base64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(image);
            serve(message("slow", "center", "show-slow", "[{\"type\": \"carousel\", \"slides\": [[{\"type\": \"image\", \"url\": \"" + base64 + "\"}],"
                    + " [{\"type\": \"image\", \"url\": \"" + url + "\"}]]}]"));
            register();
            host();
            // Installed after register() and host(), so only the message's work runs on the single
            // background thread; SdkTestSupport resets it after the test.
            ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());

            send("show-slow");
            // Nothing shows while the slow image is still downloading.
            assertNull(popup());
            // Polls up to 50 times at 100 ms; each idle() delivers what the background thread has
            // posted so far.
            for (int i = 0; i < 50 && popup() == null; i++) {
                Thread.sleep(100);
                idle();
            }

            // Both slides' pictures hold bitmaps, so the message waited for the second slide.
            assertEquals(2, pictures().size());
            for (ImageView picture : pictures())
                assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        } finally {
            images.stop(0);
        }
    }
}
