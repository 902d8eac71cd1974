/*
 * Adds no behaviour to ContentHandler; the type exists so carousel content gets its own class.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content shown as a carousel, for handler names that contain "carousel".
 */
public class CarouselContentHandler extends ContentHandler {

    public CarouselContentHandler() {
        super();
    }
}
