/*
 * Returns AMAZON when Build.MANUFACTURER equals "Amazon" in any letter case, otherwise OTHER.
 */
package com.lanmetra.util;

import android.os.Build;

/**
 * The device family, from the manufacturer name.
 */
public enum DeviceType {
    AMAZON,
    OTHER;

    public static DeviceType current() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? AMAZON : OTHER;
    }
}
