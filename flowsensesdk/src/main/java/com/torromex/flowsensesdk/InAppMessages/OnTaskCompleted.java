/*
 * Callback that delivers a prepared layout, bitmap and pattern type, or a dismissal.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.graphics.Bitmap;
import android.view.View;

public interface OnTaskCompleted {
    void onTaskCompleted(View mainLayout, Bitmap bitmap, String patternType);
    void onDismiss();
}
