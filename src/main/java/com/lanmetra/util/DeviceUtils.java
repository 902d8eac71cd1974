/*
 * The tablet test uses smallestScreenWidthDp from the configuration, which stays the same when the
 * device rotates. The sizes come from the current display metrics in pixels, so they follow the
 * orientation. Landscape support is simply the tablet test.
 */
package com.lanmetra.util;

import android.util.DisplayMetrics;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Facts about the device screen, read from the application's resources.
 */
public class DeviceUtils {

    /**
     * Smallest screen width, in dp, from which a device counts as a tablet.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /**
     * True for a screen whose smaller side is at least 600dp, e.g. 800x1280dp; a 360x640dp phone
     * is false.
     */
    public static boolean isTablet() {
        return TheChurchApp.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Uses the application's resources, not an activity's, so no Context has to be passed in.
        return TheChurchApp.getInstance().getResources().getDisplayMetrics();
    }

    /**
     * Current width in px, so it changes with the orientation.
     */
    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * The image size in px to ask for: the screen's smaller side, so one image fits either
     * orientation.
     */
    public static int getPreferredImageSize() {
        DisplayMetrics metrics = getDisplayMetrics();
        // For example 1080x1920 and 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Only tablets turn to landscape; phones stay in portrait.
     */
    public static boolean isLandscapeSupported() {
        return isTablet();
    }
}
