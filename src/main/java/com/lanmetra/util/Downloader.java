/*
 * Fetches images on AsyncTask's thread pool and delivers them in onPostExecute on the main thread,
 * either into a caller's list or onto an ImageView. Both paths share fetch, which checks the LRU
 * cache, opens the URL, and caches what decodes when asked to. For views, the view's tag acts as a
 * claim: each load stamps its URL there, and a result is applied only if the tag still matches. A
 * late result for an older URL is therefore dropped.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Loads images (http, https or file URLs) in the background and hands them over on the main
 * thread. Decoded bitmaps can be kept in a small memory cache keyed by URL.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    /**
     * Told about the outcome of a load. For downloadBitmaps the ImageView is null.
     */
    public interface DownloadListener {
        /** No image could be had for the view: no URL, or the load failed. */
        void onImageMissing(ImageView view);

        /** The load finished; for loadImage the bitmap is already on the view. */
        void onImageLoaded(ImageView view, boolean success);
    }

    /**
     * Up to 8 MB of decoded bitmaps.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes in bytes, so the limit counts bytes, not entries. A 1000x1000 ARGB_8888 bitmap
            // takes 4,000,000 bytes, so two fit in 8,388,608 and a third evicts the least recently
            // used.
            return value.getByteCount();
        }
    };

    /**
     * Fetches the image at url and adds it to out, then calls listener.onImageLoaded(null, success)
     * on the main thread.
     */
    public static void downloadBitmaps(final ArrayList<Bitmap> out, final String url, final boolean useCache, final DownloadListener listener) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return fetch(url, useCache);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // Added on the main thread as each load finishes, so several calls fill out in
                    // order of completion, not in call order. A failed load adds nothing.
                    out.add(bitmap);
                }
                if (listener != null) {
                    listener.onImageLoaded(null, bitmap != null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the image at url in view. The view's tag holds the URL it is meant to show, so a view
     * reused for another URL meanwhile is left alone. With fadeIn a freshly fetched image fades in.
     */
    public static void loadImage(final ImageView view, final String url, final boolean useCache, final boolean fadeIn, final DownloadListener listener) {
        if (view == null) return;
        if (!isValidUrl(url)) {
            if (listener != null) listener.onImageMissing(view);
            return;
        }

        // The tag is stamped before the cache check, so an earlier load still running for this
        // view sees a different tag and discards its result.
        view.setTag(url);
        Bitmap cached = useCache ? cache.get(url) : null;
        // A cache hit is shown at once, with no fade and no background task.
        if (cached != null) {
            view.setImageBitmap(cached);
            if (listener != null) listener.onImageLoaded(view, true);
            return;
        }

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return fetch(url, useCache);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The view has since been given another URL, or reused for another item, so this
                // result is dropped and the listener is not told.
                if (!url.equals(view.getTag())) return;
                if (bitmap == null) {
                    if (listener != null) listener.onImageMissing(view);
                    return;
                }
                view.setImageBitmap(bitmap);
                if (fadeIn) {
                    // The fade only applies to images that were fetched, never to cache hits.
                    view.setAlpha(0f);
                    view.animate().alpha(1f).setDuration(200).start();
                }
                if (listener != null) listener.onImageLoaded(view, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Whether the view already shows the image of this URL.
     */
    public static boolean isShowingUrl(ImageView view, String url) {
        // A matching tag alone isn't enough: the tag is set before loading, so the drawable must
        // also be there.
        return view != null && url != null && url.equals(view.getTag()) && view.getDrawable() != null;
    }

    /**
     * An http, https or file URL that parses.
     */
    public static boolean isValidUrl(String url) {
        if (!StringUtils.isNotEmpty(url)) return false;
        try {
            // A string without a protocol, such as a bare file path, throws here and counts as
            // invalid, as does any protocol other than these three, such as ftp.
            String protocol = new URL(url).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol) || "file".equals(protocol);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on a background thread. Null when the image can't be fetched or decoded.
     */
    private static Bitmap fetch(String url, boolean useCache) {
        if (useCache) {
            // Checked again on the worker thread, because another load of the same URL may have
            // filled the cache meanwhile.
            Bitmap cached = cache.get(url);
            if (cached != null) return cached;
        }
        InputStream in = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            // Only HTTP and HTTPS connections get HttpUtil's global headers and the status check.
            // File URLs skip both.
            if (connection instanceof HttpURLConnection) {
                HttpUtil.applyGlobalHeaders(connection);
                // On an error status the body is never read or decoded.
                if (HttpUtil.isErrorStatus(((HttpURLConnection) connection).getResponseCode())) {
                    return null;
                }
            }
            in = connection.getInputStream();
            // Null when the data isn't a decodable image, and then nothing is cached.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null && useCache) {
                cache.put(url, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "unable to load " + url + ": " + e);
            return null;
        } finally {
            try {
                // A failure while closing is swallowed, so it can't replace the bitmap or null
                // already returned.
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }
}
