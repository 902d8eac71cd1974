/*
 * Holds the known sizes of one image and picks the best URL for a target area. addItem appends
 * entries, and getOptimalUrl scans them in order, keeping a running best chosen by isBetter.
 */
package com.lanmetra.thechurchapp.dataObjects;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The sizes of one image. ImageTypeAdapterFactory reads and writes it as a JSON array of
 * <code>{"url": ..., "width": ..., "type": ...}</code> objects.
 */
public class ImageSet {

    /**
     * One size of the image; a size of 0 is unknown.
     */
    public static class Item {
        public URL url;
        public int size;
        public String type;
    }

    public final List<Item> items = new ArrayList<>();

    public ImageSet() {
    }

    public void addItem(URL url, int size, String type) {
        Item item = new Item();
        item.url = url;
        item.size = size;
        item.type = type;
        items.add(item);
    }

    /**
     * Returns the smallest image at least as large as the larger requested dimension, else the
     * largest one. Images of unknown size come last. A type, when given, must match.
     */
    public URL getOptimalUrl(int width, int height, String type) {
        // Only the larger dimension counts, so a request for 300 by 200 asks for size 300.
        int wanted = Math.max(width, height);
        Item best = null;
        for (Item item : items) {
            // Entries without a URL are skipped; when a type is given, entries with another type,
            // including a null type, are skipped too.
            if (item.url == null || (type != null && !type.equals(item.type))) {
                continue;
            }

            if (best == null || isBetter(item.size, best.size, wanted)) {
                best = item;
            }
        }

        return best != null ? best.url : null;
    }

    /**
     * With wanted 300 and sizes 200, 400, 800 in that order, 400 beats 200 because it fits, and
     * 800 loses to 400 because both fit and 400 is smaller. With sizes 100 and 200 neither fits,
     * so the larger 200 wins. Ties keep the earlier entry.
     */
    private static boolean isBetter(int size, int bestSize, int wanted) {
        if (bestSize == 0) {
            return size > 0;
        }
        if (size == 0) {
            return false;
        }

        boolean fits = size >= wanted;
        boolean bestFits = bestSize >= wanted;
        if (fits != bestFits) {
            return fits;
        }

        return fits ? size < bestSize : size > bestSize;
    }
}
