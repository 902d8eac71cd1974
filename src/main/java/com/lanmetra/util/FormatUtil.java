/*
 * Static string helpers for display and parsing: clock-style durations, two-line wrapping at the
 * middle space, case-insensitive map lookup, today-aware relative date text, null-tolerant
 * equality, and a parser for key="value" attribute lists. The methods are independent and keep no
 * state beyond the hour constant.
 */
package com.lanmetra.util;

import android.text.format.DateUtils;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {
    /**
     * One hour in milliseconds, 3,600,000, used to decide whether an hours field is shown.
     */
    private static int HOUR_MILLIS = (1000 * 60 * 60);

    /**
     * Format a duration (in milliseconds) into a human readable form
     */
    public static String formatDurationForNowPlayingDownloads(int duration, boolean displayPlus) {
        if (duration < 0)
            return "--:--";

        StringBuilder sb = new StringBuilder();
        // The minus sign is written only when displayPlus is false; no plus sign is ever written.
        if (!displayPlus)
            sb.append("-");

        // The milliseconds are formatted as a UTC date so the clock fields equal elapsed time,
        // e.g. 3,725,000 gives "1:02:05" and 65,000 gives "01:05". The whole hours go in as a
        // literal, so 13 hours or a day and more keep their count.
        Date dt = new Date(duration);
        String dateFormatString = (duration / HOUR_MILLIS) > 0 ? (duration / HOUR_MILLIS) + ":mm:ss" : "mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString);    //m = minutes, s = seconds
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        sb.append(sdf.format(dt));

        return sb.toString();
    }

    /**
     * Splits the trimmed text at the space closest to its middle, with ties going to the earlier
     * space. For "Hello big world" (length 15, half 7) the spaces sit at 5 and 9, both 2 away, so
     * the result is "Hello" and "big world" on two lines. Text with no inner space comes back
     * trimmed and unchanged, and null text throws at trim.
     */
    public static String wrapText(String text) {
        String val = text.trim();

        int max = val.length();
        int half = max / 2;

        int roundUp = val.indexOf(' ', half);
        int roundDown = val.lastIndexOf(' ', half);
        int idx = -1;
        if (roundUp > 0 && roundUp - half < half - roundDown)
            idx = roundUp;
        else if (roundDown > 0)
            idx = roundDown;
        else
            return val;

        StringBuilder result = new StringBuilder();
        result.append(val.substring(0, idx)).append("\n").append(val.substring(idx + 1));

        return result.toString();
    }

    /**
     * Returns the value of the first entry whose key matches ignoring case, in the map's iteration
     * order, so with keys that differ only in case the winner depends on that order; a null map or
     * key gives null.
     */
    public static String findValueIgnoreCase(String key, Map<String,String> map) {
        if (map == null || key == null)
            return null;

        for (Map.Entry<String,String> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static String formatRelativeDateTime(Date value, boolean displayYear)
    {
        String ret = null;
        if (value != null)
        {
            int flags;
            // Today's dates show only the abbreviated time and other days only the date;
            // displayYear adds the year and abbreviates all fields, and a null date gives null.
            if (DateUtils.isToday(value.getTime())) {
                flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME;
            }
            else {
                flags = DateUtils.FORMAT_SHOW_DATE;
            }

            if (displayYear)
                flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;

            ret = DateUtils.formatDateTime(TheChurchApp.getInstance(), value.getTime(), flags);
        }
        return ret;
    }

    public static boolean equalsNullSafe(String val1, String val2) {
        // True when both are null or both are equal.
        return val1 == val2 || (val1 != null && val1.equals(val2));
    }

    public static Map<String,String> parseAttributes(String attributes) {
        Map<String,String> ret = new HashMap<String,String>();

        if (!StringUtils.isNotEmpty(attributes))
            return ret;

        // Each match takes a lazily matched key up to =", a value up to the next quote, then an
        // optional comma and whitespace, so a="1", b="2" gives a→1 and b→2. A repeated key
        // overwrites the earlier value, and input rejected by StringUtils.isNotEmpty gives an
        // empty map.
        Pattern p = Pattern.compile("(.+?)=\"(.+?)\",?\\s*",Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(attributes);
        while (m.find()) {
            if (m.groupCount() > 1)
                ret.put(m.group(1), m.group(2));
        }

        return ret;
    }
}
