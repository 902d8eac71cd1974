/*
 * Static helpers that check strings and other values for content and parse URIs, ints and dates
 * without throwing. They also read primitive members of Gson JSON objects and pull keys out of
 * "{{prefix:key}}" templates. A parser that fails logs through android.util.Log under the caller's
 * tag and returns null or 0, so callers test the result instead of catching. The helpers keep no
 * state besides the DATE_FORMATS table.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Static string helpers. Each tag parameter is the log tag for a failure.
 */
public class StringUtils {

    /**
     * Formats parseDate tries in turn: ISO 8601 with an offset (as the API sends), the zone-name
     * form DateTypeAdapter writes, without a zone, and a plain date.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ssz",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isEmpty(String value) {
        return !isNotEmpty(value);
    }

    /**
     * True when the value holds something other than whitespace.
     */
    public static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Non-null and non-empty: a String or Uri with characters, a collection with elements, any
     * other non-null object.
     */
    public static boolean hasValue(Object value) {
        // instanceof is false for null, so a null value passes all three tests and gives false on
        // the last line.
        if (value instanceof String)
            return isNotEmpty((String) value);
        if (value instanceof Uri)
            return isNotEmpty(value.toString());
        if (value instanceof Collection)
            return !((Collection<?>) value).isEmpty();
        return value != null;
    }

    /**
     * Null or empty input gives null.
     */
    public static Uri parseUri(String tag, String value) {
        if (!isNotEmpty(value))
            return null;
        try {
            return Uri.parse(value);
        } catch (Exception ex) {
            Log.d(tag, "Unable to parse uri: " + value);
            return null;
        }
    }

    public static Uri toUri(String tag, String url) {
        return parseUri(tag, url);
    }

    /**
     * Trims the value; null, empty or all-whitespace input gives null.
     */
    public static String sanitize(String tag, String value) {
        if (value == null)
            return null;
        // "  x " gives "x", and "   " gives null, so callers need only one null test for both
        // blank and missing input.
        String trimmed = value.trim();
        return trimmed.length() > 0 ? trimmed : null;
    }

    /**
     * Null or unparseable input is logged and gives 0.
     */
    public static int parseInt(String tag, String value) {
        try {
            // A null value throws NullPointerException at trim and is caught like a bad number. "
            // 42 " gives 42, while "4.2" or "3000000000" (beyond int range) gives 0, so 0 also
            // stands for failure.
            return Integer.parseInt(value.trim());
        } catch (Exception ex) {
            Log.d(tag, "Unable to parse int: " + value);
            return 0;
        }
    }

    /**
     * The value of a primitive member as a string. A missing key, a JSON null, an object or an
     * array gives null.
     */
    public static String getString(JsonObject json, String key) {
        if (json == null || key == null)
            return null;
        JsonElement element = json.get(key);
        // Primitives are strings, numbers and booleans, so 5 gives "5" and true gives "true".
        // JsonNull is not a primitive and falls into the null case.
        if (element == null || !element.isJsonPrimitive())
            return null;
        return element.getAsString();
    }

    /**
     * JSON starts with "{" or "[" after leading whitespace; anything else, null included, is not
     * JSON.
     */
    public static boolean isNotJson(String data) {
        if (data == null)
            return true;
        String trimmed = data.trim();
        // Only the first character is checked, so an incomplete "  [1, 2" still counts as JSON.
        return !(trimmed.startsWith("{") || trimmed.startsWith("["));
    }

    /**
     * "{{colors:primary}}" with prefix "colors" gives "primary". Any other value gives null.
     */
    public static String extractTemplateKey(String value, String prefix) {
        if (value == null || prefix == null)
            return null;
        String trimmed = value.trim();
        String start = "{{" + prefix + ":";
        // The length test needs at least one character between the colon and the closing braces.
        // "{{colors:}}" (9 + 2 characters) gives null, while "{{colors: }}" gives an empty string
        // after the trim.
        if (trimmed.startsWith(start) && trimmed.endsWith("}}") && trimmed.length() > start.length() + 2)
            return trimmed.substring(start.length(), trimmed.length() - 2).trim();
        return null;
    }

    /**
     * Tries each of DATE_FORMATS; a format must take the whole value. Null or unparseable input
     * is logged and gives null.
     */
    public static Date parseDate(String tag, String value) {
        if (!hasText(value))
            return null;
        String trimmed = value.trim();
        for (String format : DATE_FORMATS) {
            // SimpleDateFormat is not thread-safe, so a new parser per format keeps concurrent
            // calls apart. Locale.US fixes zone names and digits.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            // parse stops at the first character it cannot use, so "yyyy-MM-dd" would also match
            // the prefix of a full timestamp. Requiring the index to reach the end lets only a
            // format that consumes the whole value win.
            if (date != null && position.getIndex() == trimmed.length())
                return date;
        }
        Log.d(tag, "Unable to parse date: " + value);
        return null;
    }

    public static int safeHashCode(String value) {
        return value != null ? value.hashCode() : 0;
    }
}
