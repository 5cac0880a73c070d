/*
 * Loads one image through ImageLoader on a background thread, without cache-only mode, then hands
 * the bitmap, its target view and the source URL to the listener on the main thread.
 */
package com.torromex.flowsensesdk.Network;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.torromex.flowsensesdk.InAppMessages.OnTaskCompleted;
import com.torromex.flowsensesdk.SdkLogger;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private OnTaskCompleted listener;
    private String url;
    private View view;

    public ImageDownloadTask(OnTaskCompleted listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first argument is used; it is kept so the callback can report which image
        // finished.
        this.url = urls[0];
        return ImageLoader.loadBitmap(urls[0], false);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The bitmap is null when loading failed, and the listener still receives it.
        SdkLogger.log(1, "Downloaded image successfully");
        super.onPostExecute(bitmap);
        listener.onTaskCompleted(view, bitmap, url);
    }
}
