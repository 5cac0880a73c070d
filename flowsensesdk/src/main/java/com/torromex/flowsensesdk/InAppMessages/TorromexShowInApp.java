/*
 * Builds an in-app message from JSON and shows it in a PopupWindow over an activity. setUpMessage
 * stores the activity, inflates the content (a web page for "html", otherwise a layout filled with
 * image, carousel, text, button, rating and space items), wraps it in a popup sized by the message
 * type, applies the background and then asks showIfReady. Image loads and page loads raise
 * pendingDownloads, and each completion comes back through onTaskCompleted or onPageFinished,
 * which lower it and ask showIfReady again. Once nothing is pending, setup is done and no
 * component failed, the message callbacks get onShowMessage, and showMessage puts the popup on
 * screen. The rating bar writes rating and selectedAction, which ButtonClickListener reads when a
 * button is tapped.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.viewpager.widget.ViewPager;

import com.torromex.flowsensesdk.Helpers.StringUtils;
import com.torromex.flowsensesdk.Network.ImageDownloadTask;
import com.torromex.flowsensesdk.Network.ImageLoader;
import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.SdkLogger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class TorromexShowInApp extends TorromexModal implements OnTaskCompleted {
    /**
     * Created by buildLayout; the close button, clickable images, button listeners and the JS
     * bridge all dismiss this same window.
     */
    transient PopupWindow popupWindow;
    private transient ProgressBar progressBar;
    private transient LinearLayout dotsContainer;

    private int margin;
    private int gravity;

    private transient View contentView;

    /**
     * Read once, when the carousel's first dot is drawn.
     */
    private int currentSlide = 0;
    private transient SliderAdapter sliderAdapter;

    /**
     * Set by the rating bar listener to the chosen whole-star count; stays null until the user
     * touches the bar.
     */
    transient Float rating;
    /**
     * Set when any "rating" item is added; ButtonClickListener attaches rating data only if this
     * is true.
     */
    boolean hasRating = false;
    /**
     * The entry of the "stars" array that matches the chosen star count, or null if no star has
     * been chosen yet.
     */
    transient JsonObject selectedAction;

    /**
     * Set first in setUpMessage; every builder method reads it, so none of them can run before
     * setUpMessage.
     */
    Activity activity;

    private boolean isShowing = false;
    /**
     * Becomes true only at the end of setUpMessage, so loads that finish while the layout is still
     * being built cannot trigger a show.
     */
    private boolean isSetUp = false;

    /**
     * Every image load increments this, the synchronous Base64 path included, and every
     * onTaskCompleted call decrements it, so it is back at zero once all images are in. An html
     * page counts as one until it has finished loading.
     */
    private int pendingDownloads = 0;
    /**
     * Any missing or invalid component sets this; from then on addContentItems stops adding items
     * and showIfReady never shows the message.
     */
    private boolean hasError = false;

    /**
     * Bitmaps keyed by their url string; onTaskCompleted fills it for loads started with no view,
     * and createImageView reads it when hasSavedImages is true.
     */
    private HashMap<String, Bitmap> carouselImages = new HashMap<>();


    /**
     * Display size in pixels, used to size the popup and its container.
     */
    private Point getScreenSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        return pt;
    }

    /**
     * Needs contentView from createContentView. "top" and "bottom" become a full-width popup with
     * wrapped height; "html" covers the whole screen. Other types get a full-screen popup with the
     * content centered in it. Only the top and bottom cases set gravity here.
     */
    private void buildLayout() {
        Point screenSize = getScreenSize();

        RelativeLayout fullLayout = new RelativeLayout(activity.getApplicationContext());
        RelativeLayout container = fullLayout;

        container.setClipChildren(false);
        container.setClipToPadding(false);

        if (getType().equals("top") || getType().equals("bottom")) {
            ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentView.setLayoutParams(contentParams);

            boolean isTop = getType().equals("top");

            popupWindow = new PopupWindow(container, screenSize.x, RelativeLayout.LayoutParams.WRAP_CONTENT);
            gravity = (isTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;

            applyPopupStyle(popupWindow, gravity);
        } else if (getType().equals("html")) {
            popupWindow = new PopupWindow(container, screenSize.x, screenSize.y);
            container.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            int messageWidth = screenSize.x;
            int messageHeight = screenSize.y;
            // Types other than "full" get a card 85% of the screen wide with wrapped height; on a
            // 1080-pixel-wide screen that is (int)(1080 * 0.85) = 918.
            if (!getType().equals("full")) {
                messageWidth = (int) (screenSize.x * 0.85);
                messageHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                // For "full", the inner content column fills the whole screen, so weighted items
                // share its height.
                FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                fullParams.gravity = Gravity.CENTER;
                contentView.findViewById(R.id.fsInAppCenterContent).setLayoutParams(fullParams);
            }

            ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(messageWidth, messageHeight);
            contentView.setLayoutParams(contentParams);
            popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(new RelativeLayout.LayoutParams(screenSize.x, screenSize.y));
            container.setGravity(Gravity.CENTER);
            popupWindow.setOutsideTouchable(false);
        }
        popupWindow.setTouchable(true);

        container.addView(contentView);
        // Attached-dialog type keeps the popup tied to the activity window it is shown over.
        PopupWindowCompat.setWindowLayoutType(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);


        // Close-button styling sits in its own try block, so a failure only logs and the rest of
        // the layout still happens.
        try {
            Button closeBtn = contentView.findViewById(R.id.fsPopupCloseBtn);
            int primaryColor = parseColorOrDefault("FF000000", Color.BLACK);
            closeBtn.setBackground(AppCompatResources.getDrawable(activity.getApplicationContext(), R.drawable.ic_fs_close));
            DrawableCompat.setTint(closeBtn.getBackground(), parseColorOrDefault(getThemeColor(), primaryColor));

            int dimens = dpToPx(35, activity.getApplicationContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dimens, dimens);
            // "left" puts the 35dp button at the top start corner; any other value puts it at the
            // top end.
            params.gravity = getCloseButtonPosition().equals("left") ? Gravity.TOP | Gravity.START : Gravity.TOP | Gravity.END;
            int margin = dpToPx(5, activity.getApplicationContext());
            params.setMargins(margin, margin, margin, margin);
            closeBtn.setLayoutParams(params);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not change close button color");
        }

        // HTML messages get no close listener here; their page closes them through
        // JsBridge.postMessage.
        if (!getType().equals("html")) {
            Button closeBtn = contentView.findViewById(R.id.fsPopupCloseBtn);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    if (getMessageCallbacks() != null) {
                        getMessageCallbacks().onDismissMessage();
                    }
                }
            });
        }



    }

    /**
     * Gives top and bottom banners the rounded white background. A top banner gets elevation 6; a
     * bottom banner gets 40. If the drawable is not a GradientDrawable, the cast throws and the
     * exception is only logged.
     */
    private void applyPopupStyle(PopupWindow popupWindow, int gravity) {
        try {
            GradientDrawable drawable = (GradientDrawable) AppCompatResources.getDrawable(activity.getApplicationContext(), R.drawable.fs_popup_bg);
            drawable.setColor(Color.WHITE);
            popupWindow.setBackgroundDrawable(drawable);

            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.setElevation(gravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL) ? 6.0f : 40.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fixed-height gap given in dp, with zero width, for the vertical content column.
     */
    private Space createSpacer(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(height, activity.getApplicationContext()));
        Space space = new Space(activity.getApplicationContext());
        space.setLayoutParams(params);

        return space;
    }


    /**
     * Takes no space unless the message is "full", where applyWeight gives it weight 1 so it
     * absorbs spare height.
     */
    private Space createEmptySpacer() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        Space space = new Space(activity.getApplicationContext());
        applyWeight(params);
        space.setLayoutParams(params);

        return space;
    }

    /**
     * A missing or non-integer "numStars" sets hasError and returns an unconfigured bar. Because
     * the step size is 1, the listener gets whole numbers, and star count n selects stars[n - 1];
     * three stars select index 2. A value of 0 makes get(-1) throw; the exception is caught and
     * selectedAction keeps its previous value.
     */
    private RatingBar createRatingBar(JsonObject data) {
        // In "full" messages the height is 0 and the weight decides it; otherwise the bar wraps
        // its stars.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getType().equals("full") ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT);
        applyWeight(params);
        params.gravity = Gravity.CENTER;
        RatingBar ratingBar = new RatingBar(activity.getApplicationContext());
        JsonElement numStars = data.get("numStars");
        if (numStars == null) {
            hasError = true;
            return ratingBar;
        }
        try {
            int intNumStars = numStars.getAsInt();
            ratingBar.setNumStars(intNumStars);
            // Max equals the star count, so one unit of progress is one star.
            ratingBar.setMax(intNumStars);
        }  catch (Exception e) {
            hasError = true;
            return ratingBar;
        }
        JsonArray ratingAction = new JsonArray();

        try {
            Gson gson = new Gson();
            ratingAction = gson.fromJson(data.get("stars"), new TypeToken<JsonArray>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ratingBar.setStepSize(1.0f);
        final JsonArray finalAction = ratingAction;
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                rating = v;
                if (finalAction.size() > 0) {
                    int starNum = (int) v;
                    try {
                        selectedAction = finalAction.get(starNum - 1).getAsJsonObject();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        try {
            String ratingColor = "#FFDF00";
            if (data.has("color")) ratingColor = data.get("color").getAsString();
            // Only layers 1 and 2 of the progress drawable get the color filter, so layer 0, the
            // empty-star background, keeps its default look.
            LayerDrawable layerDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
            layerDrawable.getDrawable(1).setColorFilter(parseColorOrDefault(ratingColor, Color.YELLOW), PorterDuff.Mode.SRC_ATOP);
            layerDrawable.getDrawable(2).setColorFilter(parseColorOrDefault(ratingColor, Color.YELLOW), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ratingBar.setLayoutParams(params);

        return ratingBar;
    }


    /**
     * Returns an empty ImageView and sets hasError when "url" is missing or empty. "scale" set to
     * "full" stretches the image to fill the view; any other value fits it inside while keeping
     * its aspect ratio.
     */
    private ImageView createImageView(JsonObject data, boolean hasSavedImages) {
        String url = JsonObjectHelper.getString(data, "url", "");
        String scale = JsonObjectHelper.getString(data, "scale", "");
        boolean clickable = JsonObjectHelper.getBoolean(data, "clickable", false);

        ImageView imageView = new ImageView(activity.getApplicationContext());

        if (!StringUtils.isNotEmpty(url)) {
            hasError = true;
            return imageView;
        }

        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (scale.equals("full")) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
        }

        // Saved images come from carouselImages, filled earlier by preloadImages; otherwise the
        // load targets this view directly.
        if (hasSavedImages) {
            imageView.setImageBitmap(carouselImages.get(url));
        } else {
            loadImage(url, imageView);
        }

        Gson gson = new Gson();
        // A clickable image sends its whole JSON object, converted to a map, as the action payload
        // after dismissing the popup.
        final HashMap object = gson.fromJson(data, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        if (clickable) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    InAppMessageBase.takeActionForButton(TorromexShowInApp.this.activity, getId(), object);
                }
            });
        }

        return imageView;
    }

    /**
     * Strings that are not valid URLs are treated as Base64 and decoded synchronously; input
     * containing a comma is cut at its first comma before decoding. The counter is raised and then
     * lowered by the direct onTaskCompleted call, so it nets to zero. If decoding yields no
     * bitmap, onTaskCompleted sets hasError because the bitmap is null. Valid URLs raise the
     * counter, show the spinner and load asynchronously, reporting back through this class's
     * onTaskCompleted.
     */
    private void loadImage(String url, View view) {
        if (!URLUtil.isValidUrl(url)) {
            try {
                String base64Image = url;
                if (base64Image != null && base64Image.contains(","))
                    base64Image = base64Image.substring(base64Image.indexOf(","));
                byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                pendingDownloads += 1;
                this.onTaskCompleted(view, decodedByte, url);

            } catch (Exception e) {
                Log.e("TorromexSDK", "Image is not Base64 encoded");
                e.printStackTrace();
                this.hasError = true;
            }
        } else {
            pendingDownloads += 1;
            setProgressVisibility(View.VISIBLE);
            new ImageDownloadTask(this, view).execute(url);
        }
    }

    /**
     * Needs progressBar, which initProgressBar sets only when the layout contains one.
     */
    void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /**
     * Exposes the url-to-bitmap cache that preloadImages filled.
     */
    public HashMap<String, Bitmap> getCarouselImgs() {
        return carouselImages;
    }

    /**
     * Empty or missing "text" sets hasError. "actions" is read as a list of strings and stays
     * empty when it is missing or malformed. When "deeplink" is missing it becomes an empty
     * string, while "partnerTag" stays null. The id, text, deeplink, partner tag and actions form
     * the payload map that the click listener reports and may extend with star data.
     */
    private Button createButton(JsonObject data) {
        final String id = JsonObjectHelper.getString(data, "id", "");
        final String text = JsonObjectHelper.getString(data, "text", "");
        String textColor = JsonObjectHelper.getString(data, "color", "");
        String bgColor = JsonObjectHelper.getString(data, "bgColor", "");
        final String deeplink = JsonObjectHelper.getString(data, "deeplink", "");
        float radius = JsonObjectHelper.getFloat(data, "radius", 20);
        String style = JsonObjectHelper.getString(data, "style", "regular");
        String font = JsonObjectHelper.getString(data, "font", null);
        final String partnerTag = JsonObjectHelper.getString(data, "partnerTag", null);
        boolean sendRating = JsonObjectHelper.getBoolean(data, "send_rating", false);

        Button button;

        if (!StringUtils.isNotEmpty(text)) {
            hasError = true;
            return new Button(activity.getApplicationContext());
        }

        ArrayList<?> jsArray = new ArrayList<>();
        try {
            JsonElement jsonActions = data.get("actions");
            if (jsonActions != null) {
                Gson gson = new Gson();
                jsArray = gson.fromJson(jsonActions, new TypeToken<ArrayList<String>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ArrayList<String> actions = (ArrayList<String>) jsArray;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40, activity.getApplicationContext()));
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40, activity.getApplicationContext()));
        applyWeight(params);
        params.setMargins(margin, 0, margin, 0);
        containerParams.setMargins(margin, 0, margin, 0);

        final HashMap buttonObject = new HashMap() {
            {
                put("id", id);
                put("text", text);
                put("deeplink", deeplink);
                put("partnerTag", partnerTag);
                put("actions", actions);
            }
        };

        // buttonGenerator draws the background color, the text color and the corner radius, which
        // defaults to 20.
        button = buttonGenerator(activity, bgColor, text, textColor, radius);
        applyFont(button, font, style);
        button.setLayoutParams(containerParams);

        button.setOnClickListener(new ButtonClickListener(this, actions, sendRating, buttonObject, deeplink, partnerTag));
        return button;
    }

    /**
     * Empty or missing "text" sets hasError. An alignment containing "start" is checked first, so
     * a value holding both "start" and "end" aligns to start; anything else centers. Size is in sp
     * and defaults to 12.
     */
    private TextView createTextView(JsonObject data) {
        String text = JsonObjectHelper.getString(data, "text", "");
        String style = JsonObjectHelper.getString(data, "style", "regular");
        String font = JsonObjectHelper.getString(data, "font", null);
        int size = JsonObjectHelper.getInt(data, "size", 12);
        String color = JsonObjectHelper.getString(data, "color", "#000000");
        String alignment = JsonObjectHelper.getString(data, "alignment", "center");

        int git = Gravity.CENTER;
        int txtAl = View.TEXT_ALIGNMENT_CENTER;
        if (alignment.contains("start")) {
            git = Gravity.START;
            txtAl = View.TEXT_ALIGNMENT_TEXT_START;
        } else if (alignment.contains("end")) {
            git = Gravity.END;
            txtAl = View.TEXT_ALIGNMENT_TEXT_END;
        }

        TextView textView = new TextView(activity.getApplicationContext());

        if (!StringUtils.isNotEmpty(text)) {
            hasError = true;
            return textView;
        }

        textView.setGravity(git | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        applyWeight(params);
        params.setMargins(margin, 0, margin, 0);

        textView.setLayoutParams(params);
        textView.setText(text);
        textView.setTextColor(parseColorOrDefault(color, Color.BLACK));
        applyFont(textView, font, style);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setTextAlignment(txtAl);

        return textView;
    }

    /**
     * Layouts without the carousel spinner throw inside this block, which only logs; progressBar
     * is then left null.
     */
    private void initProgressBar() {
        try {
            progressBar = contentView.findViewById(R.id.fsCarouselProgressBar);
            Drawable wrapDrawable = progressBar.getIndeterminateDrawable().mutate();
            wrapDrawable.setColorFilter(Color.parseColor("#707070ff"), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(wrapDrawable);
            setProgressVisibility(View.INVISIBLE);
        } catch (Exception e) {
            SdkLogger.log(1, "This message has no progress bar");
        }
    }


    /**
     * Inactive dots get alpha 0x7F with the theme color's RGB kept, so 0xFF336699 becomes
     * 0x7F336699; an inactive GradientDrawable also gets a 1px stroke in the full color. Drawable
     * types other than ShapeDrawable, GradientDrawable and ColorDrawable come back untinted.
     */
    private Drawable tintDot(Drawable drawable, boolean isActive) {
        int fallbackColor = parseColorOrDefault("FF000000", Color.BLACK);
        int sentColor = parseColorOrDefault(getThemeColor(), fallbackColor);
        // inactive dots use the theme color at half opacity
        int paleColor = (0x7F << 24) | (sentColor & 0x00FFFFFF);
        try {
            // Drawables of one resource share their state, so each dot is tinted on its own copy.
            drawable = drawable.mutate();
            if (drawable instanceof ShapeDrawable) {
                ShapeDrawable shapeDrawable = (ShapeDrawable) drawable;
                shapeDrawable.getPaint().setColor(isActive ? sentColor : paleColor);
                return shapeDrawable;
            }
            if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                gradientDrawable.setColor(isActive ? sentColor : paleColor);
                if (!isActive) gradientDrawable.setStroke(1, sentColor);
                return gradientDrawable;
            }

            if (drawable instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) drawable;
                colorDrawable.setColor(isActive ? sentColor : paleColor);
                return colorDrawable;
            }

            return drawable;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not change dots color");
            return drawable;
        }
    }


    /**
     * Rebuilds every dot on each call rather than updating them one by one; with 4 slides and
     * position 2, the third dot is drawn in full color and the other three pale.
     */
    private void updateDots(int position, Context ctx) {
        if (dotsContainer.getChildCount() > 0) dotsContainer.removeAllViews();

        ImageView[] dots = new ImageView[getCarouselSize()];

        for (int i = 0; i < getCarouselSize(); i++) {
            dots[i] = new ImageView(ctx);
            dots[i].setImageDrawable(tintDot(ContextCompat.getDrawable(ctx, R.drawable.fs_active_dot), i == position));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            dotsContainer.addView(dots[i], params);
        }
    }

    /**
     * Each slide is an array of items, and only "image" items are loaded. They are loaded with no
     * target view, so onTaskCompleted stores them in carouselImages, and each one raises
     * pendingDownloads, so the message waits for every slide image.
     */
    private void preloadImages(JsonArray slides) {
        for (int i = 0; i < slides.size(); i++) {
            for (JsonElement child : JsonObjectHelper.parseJsonArray(slides.get(i))) {
                JsonObject item = JsonObjectHelper.parseJsonObject(child);
                if (JsonObjectHelper.getString(item, "type", "").equals("image")) {
                    loadImage(JsonObjectHelper.getString(item, "url", ""), null);
                }
            }
        }
    }

    /**
     * Slides are stored before preloading and before the adapter is created. The layout's view
     * pager must be a TorromexViewPager, or the cast throws.
     */
    private View createCarousel(JsonObject data) {
        LinearLayout.LayoutParams container = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        applyWeight(container);

        View inApp = activity.getLayoutInflater().inflate(R.layout.fs_inapp_carousel, null);
        inApp.setLayoutParams(container);

        JsonArray slides = JsonObjectHelper.getJsonArray(data, "slides");
        setCarouselSlides(slides);
        preloadImages(slides);

        ViewPager viewPager = inApp.findViewById(R.id.fsCarouselViewPager);
        ((TorromexViewPager) viewPager).setFullScreen(getType().equals("full"));

        dotsContainer = inApp.findViewById(R.id.fsDotsContainer);
        sliderAdapter = new SliderAdapter(this.activity, this);
        viewPager.setAdapter(sliderAdapter);
        // Marks slide 0 as active, then advances currentSlide to 1.
        updateDots(currentSlide++, activity.getApplicationContext());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the active dot in step with the page the user has swiped to.
                updateDots(i, activity.getApplicationContext());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        return inApp;
    }

    /**
     * Does nothing unless the type is "html" and an HTML URL is set. With no URL set, nothing is
     * counted as pending, so the message can show as soon as setup ends. Caching is off, so each
     * show loads the page fresh. The page background is transparent so that the transparent
     * full-screen popup shows the page over the activity.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        if (getType().equals("html") && StringUtils.isNotEmpty(getHtmlURL())) {
            WebView webView = contentView.findViewById(R.id.fsWebView);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setAppCacheEnabled(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setBackgroundColor(0x00000000);
            webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The page counts as a pending download until it has finished loading.
            pendingDownloads += 1;
            webView.loadUrl(getHtmlURL());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Exposes the bridge to page scripts as "torromex" only on API 17+, where only
                // @JavascriptInterface methods are reachable.
                webView.addJavascriptInterface(new JsBridge(activity, null, webView), "torromex");
            }

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    SdkLogger.log(1, "Finished loading");
                    // Paired with the increment before loadUrl; showIfReady then shows the message
                    // if nothing else is pending.
                    pendingDownloads -= 1;
                    showIfReady();
                }
            });
        }
    }

    /**
     * "html" gets the web view layout; every other type, including unknown ones, is built from the
     * content item array.
     */
    private void createContentView() {
        switch (getType()) {
            case "html":
                contentView = activity.getLayoutInflater().inflate(R.layout.fs_web_view, null);
                setupWebView();
                break;
            default:
                contentView = activity.getLayoutInflater().inflate(R.layout.fs_inapp_center, null);
                addContentItems(contentView, getInAppContent());
                break;
        }
    }


    /**
     * Only "full" messages give items weight 1, so that they split the screen height; other types
     * keep weight 0 and use their own sizes.
     */
    private void applyWeight(LinearLayout.LayoutParams params) {
        if (getType().equals("full")) params.weight = 1.0f;
    }

    /**
     * Tints the shared rounded background drawable with the message color, and falls back to a
     * flat color if that drawable is not a GradientDrawable. On API 21 and above, children are
     * clipped to its outline. A background URL is loaded into contentView and drawn by
     * onTaskCompleted's contentView branch.
     */
    private void applyBackground() {
        try {
            GradientDrawable drawable = (GradientDrawable) AppCompatResources.getDrawable(activity.getApplicationContext(), R.drawable.fs_popup_bg);
            drawable.setColor(parseColorOrDefault(getBackgroundColor(), Color.WHITE));
            contentView.setBackground(drawable);
        } catch (Exception e) {
            e.printStackTrace();
            contentView.setBackgroundColor(parseColorOrDefault(getBackgroundColor(), Color.WHITE));
        }

        if (Build.VERSION.SDK_INT >= 21) contentView.setClipToOutline(true);

        if (StringUtils.isNotEmpty(getBackgroundURL())) loadImage(getBackgroundURL(), contentView);
    }

    /**
     * Called after setup and after every completed load, so whichever call finds no error, nothing
     * pending and setup done fires onShowMessage, and isShowing keeps it to once.
     */
    private void showIfReady() {
        if (!hasError) {
            if (!isShowing) {
                if (pendingDownloads <= 0 && isSetUp) {
                    isShowing = true;
                    if (getMessageCallbacks() != null) getMessageCallbacks().onShowMessage(this);
                } else {
                    SdkLogger.log(1, "Has not finished downloading all resources");
                }
            } else {
                SdkLogger.log(1, "Is already showing message");
            }
        } else {
            SdkLogger.log(1, "There was a component error, in-app message will not be shown.");
        }
    }

    /**
     * Order matters here. createContentView must come before buildLayout and applyBackground,
     * because both read contentView. isSetUp is set last, so a Base64 image that completes during
     * createContentView cannot show a half-built message; the final showIfReady covers the case
     * where nothing is pending.
     */
    public void setUpMessage(Activity activity) {
        this.activity = activity;
        margin = dpToPx(30, activity.getApplicationContext());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        ImageLoader.installHttpCache(activity.getApplicationContext());

        createContentView();
        buildLayout();
        applyBackground();
        isSetUp = true;
        showIfReady();
    }

    /**
     * Builds items that load their images themselves instead of reading them from carouselImages.
     */
    protected void addContentItems(View view, JsonArray items) {
        addContentItems(view, items, false);
    }

    /**
     * Adds one view per item to the content column, stopping at the first error or at an item with
     * no "type". Unknown types add no view but still get the spacers. With [text, button] the
     * column is 15dp gap, text, 10dp gap, button, 15dp gap; with [image, text] it is image, 10dp
     * gap, text, 15dp gap.
     */
    protected void addContentItems(View view, JsonArray items, boolean hasSavedImages) {
        String type;
        JsonObject item;

        initProgressBar();
        LinearLayout container = view.findViewById(R.id.fsInAppCenterContent);

        int component = 1;
        for (JsonElement element : items) {
            if (hasError) break;
            item = JsonObjectHelper.parseJsonObject(element);
            type = JsonObjectHelper.getString(item, "type", "");
            if (!StringUtils.isNotEmpty(type)) {
                hasError = true;
                break;
            }
            if (type.equals("image")) {
                container.addView(createImageView(item, hasSavedImages));
            } else if (type.equals("carousel")) {
                container.addView(createCarousel(item));
            } else {
                // top padding before the first non-image component
                if (component == 1) {
                    container.addView(createSpacer(15));
                }
                switch (type) {
                    case "button":
                        container.addView(createButton(item));
                        break;
                    case "text":
                        container.addView(createTextView(item));
                        break;
                    case "rating":
                        hasRating = true;
                        container.addView(createRatingBar(item));
                        break;
                    case "space":
                        container.addView(createEmptySpacer());
                        break;
                    default:
                        break;
                }
            }
            // Every item except the last is followed by a 10dp gap; a last item that is not an
            // image or carousel is followed by a 15dp bottom gap.
            if (component < items.size()) {
                container.addView(createSpacer(10));
            } else if (component == items.size() && !type.equals("image") && !type.equals("carousel")) {
                container.addView(createSpacer(15));
            }

            component++;
        }
    }

    /**
     * "style" is matched by substring, so "bold_italic" gives BOLD_ITALIC. A font name without
     * ".ttf" gets it appended, so "Roboto" is loaded as the asset "Roboto.ttf". If there is no
     * font or it fails to load, the view keeps its current typeface with only the style applied.
     */
    protected void applyFont(View view, String font, String style) {
        int styleInt = Typeface.NORMAL;
        if (style.contains("bold") && style.contains("italic")) {
            styleInt = Typeface.BOLD_ITALIC;
        } else if (style.contains("bold")) {
            styleInt = Typeface.BOLD;
        } else if (style.contains("italic")) {
            styleInt = Typeface.ITALIC;
        }

        if (StringUtils.isNotEmpty(font)) {
            try {
                String mFont = font.contains(".ttf") ? font : font + ".ttf";
                Typeface organicTypeface = Typeface.createFromAsset(this.activity.getApplicationContext().getAssets(), mFont);
                if (view instanceof Button) {
                    ((Button) view).setTypeface(organicTypeface, styleInt);
                } else if (view instanceof TextView) {
                    ((TextView) view).setTypeface(organicTypeface, styleInt);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TorromexSDK", "Could not set font");
            }
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(textView.getTypeface(), styleInt);
        }
    }

    /**
     * Needs buildLayout to have created popupWindow. Only popups other than top and bottom banners
     * dim the activity behind them.
     */
    public void showMessage() {
        popupWindow.showAtLocation(activity.getWindow().getDecorView().getRootView(), gravity, 0, 0);

        if(!getType().equals("top") && !getType().equals("bottom")){
            applyDimBehind(popupWindow);
        }
    }

    @Override
    public void onDismiss() {

    }

    /**
     * A null bitmap or an empty url sets hasError, but the counter is still lowered and
     * showIfReady still runs. The spinner is hidden after each completion, even if other loads are
     * still pending. The bitmap goes to the target ImageView, becomes the content background, or,
     * when there is no view, is cached under its url.
     */
    @Override
    public void onTaskCompleted(View view, Bitmap b, String url) {
        if (b == null || !StringUtils.isNotEmpty(url)) hasError = true;
        pendingDownloads -= 1;
        try {
            setProgressVisibility(View.INVISIBLE);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(b);
            } else if (view == contentView) {
                final Bitmap image = b;
                // The view's size is unknown until layout, so the background is drawn on the first
                // global layout and the listener then removes itself.
                ViewTreeObserver vto = contentView.getViewTreeObserver();
                if(vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            int imageHeight = image.getHeight();
                            int imageWidth = image.getWidth();

                            // scale the image to cover the content view, then clip it to rounded corners
                            float ratioWidth = (float) contentView.getWidth() / (float) imageWidth;
                            int finalInSampleHeight = (int) (ratioWidth * (float) imageHeight);
                            int finalInSampleWidth = contentView.getWidth();

                            // The image is scaled to the view's width and, if still too short,
                            // scaled up to its height. For a 1000x600 view and a 500x200 image:
                            // the ratio 2 gives 1000x400, and since 400 < 600 this becomes
                            // 1500x600. Drawn at (0, 0), the part beyond the right edge is cut
                            // off.
                            if (finalInSampleHeight < contentView.getHeight()) {
                                finalInSampleWidth = (finalInSampleWidth * contentView.getHeight()) / finalInSampleHeight;
                                finalInSampleHeight = contentView.getHeight();
                            }

                            Bitmap imageBitmap = Bitmap.createScaledBitmap(image, finalInSampleWidth, finalInSampleHeight, false);

                            Bitmap output = Bitmap.createBitmap(contentView.getWidth(),
                                    contentView.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(output);

                            final int color = 0xff000000;
                            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                            paint.setColor(color);
                            final RectF rectF = new RectF(0, 0, contentView.getWidth(), contentView.getHeight());

                            float dpRadius = dpToPx(10, activity.getApplicationContext());

                            canvas.drawRoundRect(rectF, dpRadius, dpRadius, paint);

                            // SRC_IN keeps image pixels only where the rounded rectangle (10dp
                            // corner radius) was drawn, which gives the background rounded
                            // corners.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(imageBitmap, 0, 0, paint);
                            contentView.setBackground(new BitmapDrawable(activity.getApplicationContext().getResources(), output));

                            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }

            } else if(url!= null) {
                // The null-view loads from preloadImages end up here.
                carouselImages.put(url, b);
            }

        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not show message image");
            e.printStackTrace();
        }
        showIfReady();
    }

    /**
     * Page scripts call these methods off the main thread, so all view changes are posted with
     * runOnUiThread.
     */
    class JsBridge {
        private Activity activity;
        private FrameLayout container;

        public JsBridge(Activity activity, FrameLayout container, WebView webView) {
            this.activity = activity;
            this.container = container;
        }

        @JavascriptInterface
        public void postMessage(final String message) {
            // "fsDismiss" only notifies the callbacks and "fsCloseMessage" dismisses the popup; a
            // message containing both does both.
            SdkLogger.log(1, message);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message != null) {
                        if (message.contains("fsDismiss") && getMessageCallbacks() != null)
                            getMessageCallbacks().onDismissMessage();
                        if (message.contains("fsCloseMessage")) popupWindow.dismiss();
                    }
                }
            });
        }

        @JavascriptInterface
        public void resize(final float height) {
            if (!getType().equals("html")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * activity.getResources().getDisplayMetrics().density)));
                    }
                });
            }
        }

    }

}
