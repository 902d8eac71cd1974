/*
 * Turns a header image into its background version in two steps. It blurs by shrinking the image
 * and scaling it back up with filtering, then darkens it by painting a translucent black over the
 * result. Only the result may be drawn on; the source bitmap is never drawn on or recycled.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * Makes the background copy of a header image: blurred and darkened, so text and the
     * foreground image stand out on it.
     */
    public static class BitmapProcessor {

        /** The blur comes from shrinking to 1/BLUR_FACTOR of the size and scaling back up. */
        private static final int BLUR_FACTOR = 12;
        /** Black at about 40% opacity. */
        private static final int DARKEN_COLOR = 0x66000000;

        /**
         * Returns a new bitmap of the source's size; the source is left as it is.
         */
        public static Bitmap process(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            // For example a 1200x800 source shrinks to 100x66. Math.max keeps a tiny source such
            // as 10x10 at 1x1 instead of 0x0, which createScaledBitmap rejects.
            Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, width / BLUR_FACTOR), Math.max(1, height / BLUR_FACTOR), true);
            Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true);
            // The intermediate is freed, unless a scale handed back the same object, which is then
            // still in use.
            if (small != blurred && small != source)
                small.recycle();

            // Draws on the blurred bitmap when it may be changed and isn't the source. Otherwise a
            // mutable ARGB_8888 copy is drawn on, so the source is never painted.
            Bitmap result = blurred.isMutable() && blurred != source ? blurred : blurred.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(result).drawColor(DARKEN_COLOR);
            return result;
        }
    }
}
