/*
 * Holds the settings of one in-app message through plain accessors, including colors, timeout,
 * HTML and content arrays, carousel slides and callbacks. It also gives display code helpers:
 * color parsing with a fallback, dp-to-pixel conversion, a styled button factory and dimming
 * behind a PopupWindow.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.torromex.flowsensesdk.Helpers.StringUtils;
import com.google.gson.JsonArray;

public class TorromexModal {
    private String id;
    private String type;
    private String backgroundURL;
    private String backgroundColor;
    private String themeColor;
    private int timeout;
    private String htmlURL;
    private String closeButtonPosition;
    private JsonArray inAppContent;
    private JsonArray carouselSlides;
    private OnShowInAppMessage messageCallbacks;

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public String getHtmlURL() {
        return htmlURL;
    }

    public void setHtmlURL(String htmlURL) {
        this.htmlURL = htmlURL;
    }

    public JsonArray getInAppContent() {
        return inAppContent;
    }

    public void setInAppContent(JsonArray inAppContent) {
        this.inAppContent = inAppContent;
    }

    public String getCloseButtonPosition() {
        return closeButtonPosition;
    }

    public void setCloseButtonPosition(String position) {
        this.closeButtonPosition = position;
    }

    /**
     * setCarouselSlides must have been called first; a null array makes this throw.
     */
    public int getCarouselSize() {
        return carouselSlides.size();
    }

    public OnShowInAppMessage getMessageCallbacks() { return messageCallbacks; }

    public void setMessageCallbacks(OnShowInAppMessage messageCallbacks) {
        this.messageCallbacks = messageCallbacks;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public JsonArray getCarouselSlides() {
        return carouselSlides;
    }

    public void setCarouselSlides(JsonArray carouselSlides) {
        this.carouselSlides = carouselSlides;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundURL() {
        return backgroundURL;
    }

    public void setBackgroundURL(String backgroundURL) {
        this.backgroundURL = backgroundURL;
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A null or empty input returns the default silently. A string Color.parseColor rejects, such
     * as "#12", is logged, and the default is returned.
     */
    protected int parseColorOrDefault(String colorHex, int defaultColor) {
        int color = defaultColor;
        if(StringUtils.isNotEmpty(colorHex)) {
            try {
                color = Color.parseColor(colorHex);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }

        return color;
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    protected int dpToPx(int dp, Context context)
    {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)((float)dp * density + 0.5f);
    }

    /**
     * Falls back to a #5A5B5B background and white text. The button is built with the application
     * context, and radius is applied in pixels.
     */
    public Button buttonGenerator(Activity mActivity, String backgroundColor, String buttonTitle, String fontColor, float radius) {
        Button button = new Button(mActivity.getApplicationContext());

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);


        int color = parseColorOrDefault(backgroundColor, Color.parseColor("#5A5B5B"));

        // Only an exactly transparent color (0) drops the elevation on API 21+, so no shadow
        // outlines an invisible button.
        if(color == Color.TRANSPARENT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setElevation(0f);
        }

        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(radius);
        button.setText(buttonTitle);
        button.setTextColor(parseColorOrDefault(fontColor, Color.WHITE));
        button.setAllCaps(false);

        button.setBackground(gradientDrawable);
        return button;
    }

    /**
     * The window container sits at a different depth depending on the API level and on whether the
     * popup has a background. From API 23 there is one more parent, and a background adds another.
     * Call this after the popup is shown, since the parents and window layout params exist only
     * then.
     */
    protected void applyDimBehind(PopupWindow popupWindow) {
        View container;
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= 23) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }

        WindowManager windowManager = (WindowManager) popupWindow.getContentView().getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) container.getLayoutParams();

        // The dim is added to the window's existing flags.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // 0.5 darkens the content behind the popup halfway.
        layoutParams.dimAmount = 0.5f;

        // Only NullPointerException is caught; any other failure from the window manager
        // propagates.
        try {
            windowManager.updateViewLayout(container, layoutParams);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
