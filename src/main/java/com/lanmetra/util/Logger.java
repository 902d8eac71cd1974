/*
 * Sends a message to the debug log, writing "null" for a null message.
 */
package com.lanmetra.util;

import android.util.Log;

/**
 * App log output, at debug level.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg != null ? msg : "null");
    }
}
