package com.lanmetra.util;

/**
 * ColorUtil under the second name some callers use.
 */
public class ColorUtils extends ColorUtil {
}
