/*
 * Validates and parses colour strings without throwing, formats components as hex, and judges
 * whether two colours contrast enough using luminance and the WCAG ratio formula.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.net.Uri;
import android.support.v4.graphics.ColorUtils;

import java.net.URL;

/**
 * Colour helpers for the "#RRGGBB" / "#AARRGGBB" strings of the setup and structure.
 */
public class ColorUtil {

    /**
     * Two colours count as distinct when their contrast ratio (WCAG, from the relative luminance)
     * is at least this.
     */
    private static final double MIN_DISTINCT_CONTRAST = 1.5;

    /**
     * For example 255, 128, 0 gives "#FF8000". Components are clamped to 0-255.
     */
    public static String rgbToHex(int r, int g, int b) {
        // %02X pads each component to two upper-case digits, so rgbToHex(300, -5, 16) clamps to
        // 255, 0, 16 and gives "#FF0010".
        return String.format("#%02X%02X%02X", clamp(r), clamp(g), clamp(b));
    }

    /**
     * Like Color.parseColor, but null or an invalid string gives 0 (transparent) instead of an
     * exception.
     */
    public static int parseColor(String hex) {
        return isValidColor(hex) ? Color.parseColor(hex) : Color.TRANSPARENT;
    }

    public static boolean isValidColor(String hex) {
        if (hex == null)
            return false;
        try {
            // Parses once only to test the string. Names known to Color.parseColor, such as "red",
            // also count as valid.
            Color.parseColor(hex);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * True when one colour stands out against the other, e.g. a dark blue against white; a pale
     * yellow against white is not distinct. Alpha is ignored.
     */
    public static boolean isDistinct(int color1, int color2) {
        // OR-ing in 0xFF000000 makes both colours opaque, which is how alpha is ignored.
        double l1 = ColorUtils.calculateLuminance(color1 | 0xFF000000);
        double l2 = ColorUtils.calculateLuminance(color2 | 0xFF000000);
        // Ranges from 1 for equal colours to 21 for black on white: (1.0 + 0.05) / (0.0 + 0.05).
        // Luminances of 1.0 and 0.9 give 1.05 / 0.95, about 1.11, so they are not distinct.
        double contrast = (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
        return contrast >= MIN_DISTINCT_CONTRAST;
    }

    /**
     * Null gives null.
     */
    public static Uri toUri(URL url) {
        return url != null ? Uri.parse(url.toString()) : null;
    }

    private static int clamp(int component) {
        return Math.max(0, Math.min(255, component));
    }
}
