/*
 * Keeps one process-wide LRU cache of decoded bitmaps, created lazily by getInstance. Callers
 * store and fetch images by string key. Once the size cap is passed, the least recently used
 * entries are dropped.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Holds the decoded bitmaps kept in memory (see LocalCache.getCachedBitmap). release() frees them,
 * e.g. before an app restart.
 */
public class ResourceManager {

    private static ResourceManager instance;

    /**
     * Sized in kilobytes: an eighth of the heap the VM allows.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Returns kilobytes so the count matches the cap's unit. With a 256 MB heap limit the
            // cap is 32768 KB, and a bitmap under 1 KB counts as 0.
            return value.getByteCount() / 1024;
        }
    };

    public static synchronized ResourceManager getInstance() {
        if (instance == null)
            instance = new ResourceManager();
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return bitmaps.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // LruCache rejects null keys and values, so such pairs are skipped here rather than
        // throwing.
        if (key != null && bitmap != null)
            bitmaps.put(key, bitmap);
    }

    public void release() {
        bitmaps.evictAll();
    }
}
