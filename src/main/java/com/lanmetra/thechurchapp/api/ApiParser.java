/*
 * Fills a handler from a non-JSON feed body; malformed XML surfaces as SAXException.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import org.xml.sax.SAXException;

/**
 * Fills a handler from a body that is not JSON (XML).
 */
public interface ApiParser {
    void parse(String data, ActionHandler handler) throws SAXException;
}
