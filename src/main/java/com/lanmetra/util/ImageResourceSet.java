/*
 * Holds at most one URL per ImageType in an EnumMap. Putting a type again replaces its URL, and
 * iteration follows the enum's declared order.
 */
package com.lanmetra.util;

import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

/**
 * One image URL per kind of image (poster, plain image, album art).
 */
public class ImageResourceSet {

    public enum ImageType { POSTERIMAGE, IMAGE, ALBUMART }

    /**
     * The reference is final, but the map itself is filled and changed directly through this
     * field.
     */
    public final Map<ImageType, URL> urls = new EnumMap<ImageType, URL>(ImageType.class);

    /**
     * Null when the set holds no image of that type.
     */
    public URL getUrl(ImageType type) {
        return urls.get(type);
    }
}
