/*
 * Turns an image reference into a Bitmap. Strings that are not valid URLs are decoded as Base64
 * text. URLs are fetched over HttpURLConnection, which uses the platform HTTP response cache that
 * installHttpCache sets up. With cached true, the image is read only from that installed cache and
 * no request is made. Most failures end in a null return. SkipFullyInputStream wraps the body so
 * skips requested during decoding consume the full count unless the stream ends.
 */
package com.torromex.flowsensesdk.Network;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.HttpResponseCache;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class ImageLoader {

    public static void installHttpCache(Context context) {
        try {
            File httpCacheDir = new File(context.getCacheDir(), "http");
            // 10 × 1024 × 1024 = 10,485,760 bytes. If installing throws IOException, it is ignored
            // and cached loads find no cache.
            long httpCacheSize = 10 * 1024 * 1024;
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) { }
    }

    /**
     * Returns null on any failure, so callers must handle a missing image.
     */
    public static Bitmap loadBitmap(String file, boolean cached) {
        if (!URLUtil.isValidUrl(file)) {
            try {
                if (file != null && file.contains(",")) {
                    // Keeps the text from the first comma on, dropping a prefix such as a data-URI
                    // header.
                    file = file.substring(file.indexOf(","));
                }
                // If decoding throws, including for a null string, the error is logged and control
                // falls through to the URL path. There new URL fails and null is returned.
                byte[] byteArray = Base64.decode(file, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            } catch (Exception e) {
                Log.e("TorromexSDK", "Image is not Base64 encoded");
                e.printStackTrace();
            }
        }

        Bitmap bitmap = null;
        InputStream in = null;
        InputStream capture = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(file);
            urlConnection = (HttpURLConnection) url.openConnection();
            // max-stale accepts cached copies up to 3,600,000 ms × 24 × 3 / 1000 = 259,200 seconds
            // past expiry.
            urlConnection.setUseCaches(true);            urlConnection.addRequestProperty("Cache-Control", "max-stale=" + (int) (AlarmManager.INTERVAL_HOUR * 24 * 3 / 1000)); // three days, in seconds
            urlConnection.setDoInput(true);

            if (cached) {
                // setRequestProperty replaces the max-stale header. The lookup below goes directly
                // to the installed cache without connecting, so with no cache or no entry, in
                // stays null and the method returns null.
                urlConnection.setRequestProperty("Cache-Control", "only-if-cached");                HttpResponseCache cache = HttpResponseCache.getInstalled();
                if (cache != null) {
                    URI uri = new URI(file);
                    CacheResponse response = cache.get(uri, "GET", urlConnection.getRequestProperties());                    if (response != null)
                        in = response.getBody();
                }
            } else {
                // Network path; because caches are enabled, the connection may still answer from
                // or fill the installed cache.
                urlConnection.connect();
                in = urlConnection.getInputStream();            }

            if (in != null) {
                capture = new SkipFullyInputStream(in);

                BitmapFactory.Options resample = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution.
                resample.inSampleSize = 1;

                bitmap = BitmapFactory.decodeStream(capture, null, resample);
            }

        } catch (IOException e) {
        } catch (URISyntaxException e) {
        } catch (Exception e) {
        } finally {
            // Both streams and the connection are released whether decoding succeeded or not.
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (capture != null)
                try {
                    capture.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return bitmap;
    }

    public static void prefetchBitmap(String file) {
        // Discards the bitmap; the point is the network fetch, which can leave the response in the
        // installed cache for a later cached load.
        loadBitmap(file, false);
    }

    private static class SkipFullyInputStream extends FilterInputStream {
        /**
         * Creates a {@code FilterInputStream}
         * by assigning the  argument {@code in}
         * to the field {@code this.in} so as
         * to remember it for later use.
         *
         * @param in the underlying input stream, or {@code null} if
         *           this instance is to be created without an underlying stream.
         */
        SkipFullyInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            // Loops until n bytes are gone. When the wrapped skip returns 0, one byte is read to
            // tell a stall from end of stream. For skip(100) with wrapped skips of 40 and then 0,
            // a one-byte read and then 59, the result is 100.
            long remaining = n;
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                if (skipped == 0) {
                    if (read() < 0)
                        break; // Skipped to EOF.
                    else
                        skipped = 1;
                }
                remaining -= skipped;
            }
            // Less than n only when end of stream came first.
            return n - remaining;
        }
    }
}
