package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content that is the web page at the feed URL. A web view loads the page itself, so there is
 * no feed to fetch and parse.
 */
public class BrowserContentHandler extends ContentHandler {

    public BrowserContentHandler() {
        super();
    }

    @Override
    public boolean loadData() {
        // Marks parsing as done at once and returns true, so a caller sees a successful load with
        // no network request.
        onParseCompleted();
        return true;
    }
}
