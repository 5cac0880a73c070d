package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class TorromexViewPager extends ViewPager{

    private boolean fullScreen = false;
    private int maxChildHeight = 0;

    // Add dynamic height ability.

    public TorromexViewPager(@NonNull Context context) {
        super(context);
    }

    public TorromexViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measures every page with an unspecified height and sizes the pager to the tallest one.
        if (!fullScreen) {
            // If a full screen viewpager is required, we do not need to measure child views.
            // We need the complete height for full screen
            for(int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Mode 0 is UNSPECIFIED, so each child reports its natural height.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, 0));
                int h = child.getMeasuredHeight();
                // maxChildHeight is kept across measure passes, so the pager can grow but never
                // shrinks back.
                if(h > maxChildHeight) {
                    maxChildHeight = h;
                }
            }

            // If every child measured 0, the parent's height spec is used unchanged.
            if (maxChildHeight != 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
            }

        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Param to enable/disable fullScreen Mode. Enabling this disables "wrap content" height.
    public void setFullScreen(boolean val) {
        fullScreen = val;
    }
}
