/*
 * Feeds a ViewPager with one page per carousel slide of the given TorromexShowInApp.
 * instantiateItem inflates a vertical content layout, gives it the popup background, parses that
 * slide's JSON and passes it to showInApp to fill the view, then adds the view to the container.
 * destroyItem removes the view again.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.PagerAdapter;

import com.torromex.flowsensesdk.R;
import com.google.gson.JsonArray;

public class SliderAdapter extends PagerAdapter {

    private final Context context;
    private final TorromexShowInApp showInApp;
    LayoutInflater inflater;

    public SliderAdapter(Context context, TorromexShowInApp showInApp) {
        this.context = context;
        this.showInApp = showInApp;
    }

    /**
     * Tints the popup drawable transparent and sets it as the background. If the drawable is null
     * or is not a GradientDrawable, the call or cast throws, and the view gets a plain transparent
     * background instead.
     */
    private void applyPopupBackground(View view)
    {
        try
        {
            GradientDrawable popupBackground = (GradientDrawable) AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.fs_popup_bg);
            popupBackground.setColor(Color.TRANSPARENT);
            view.setBackground(popupBackground);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getCount() {
        return showInApp.getCarouselSize();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are the views returned by instantiateItem, so an identity check is enough. An
        // object that is not a LinearLayout throws ClassCastException here and in destroyItem.
        return view == (LinearLayout) object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-create every page on
        // notifyDataSetChanged, so changed slides are always redrawn.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false, so the view gets its own layout params before it is added to the
        // container below.
        View view = inflater.inflate(R.layout.fs_inapp_vertical_content, container, false);

        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        applyPopupBackground(view);

        // position indexes getCarouselSlides, so that list must hold at least getCount entries.
        JsonArray inAppContent = JsonObjectHelper.parseJsonArray(showInApp.getCarouselSlides().get(position));
        showInApp.addContentItems(view, inAppContent, true);
        container.addView(view);

        view.invalidate();
        view.postInvalidate();


        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((LinearLayout) object);
    }
}
