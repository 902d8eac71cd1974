/*
 * Encodes a URL path segment by segment with HttpUtil.encodeUrlComponent, so each segment's
 * reserved characters are escaped while the slashes between segments survive.
 */
package com.lanmetra.util;

/**
 * Uri helpers.
 */
public class UriUtil {

    /**
     * Percent-encodes each segment of a path and keeps the slashes, e.g. "/a b/c&d" gives
     * "/a%20b/c%26d". Null gives null.
     */
    public static String encodePath(String path) {
        if (path == null)
            return null;

        // The -1 limit keeps empty segments, so leading, trailing and doubled slashes are written
        // back: "/a/" splits into three segments, two of them empty.
        String[] segments = path.split("/", -1);
        StringBuilder encoded = new StringBuilder(path.length());
        for (int i = 0; i < segments.length; i++) {
            if (i > 0)
                encoded.append('/');
            encoded.append(HttpUtil.encodeUrlComponent(segments[i]));
        }
        return encoded.toString();
    }
}
