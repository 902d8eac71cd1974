/*
 * Feed handler for the app's structure: getParser supplies a StructureParser to read the feed into
 * this handler, and every load failure also notifies observers, which lets MainActivity leave for
 * its error screen.
 */
package com.lanmetra.thechurchapp;

import com.lanmetra.thechurchapp.api.ApiParser;
import com.lanmetra.thechurchapp.handlers.common.ButtonItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

/**
 * The handler of the app's structure XML feed: the header (tint) and the tab bar items.
 */
public class ApplicationStructure extends NavigationHandler {
    /**
     * Null until a feed has been read; MainActivity builds one tab per item.
     */
    public List<ButtonItem> navigationItems;

    @Override
    public ApiParser getParser() {
        return new StructureParser();
    }

    /**
     * Observers also hear of failures that come without a feed body, such as no network.
     */
    @Override
    public void loadDataFailed(FailureReason reason) {
        super.loadDataFailed(reason);
        notifyChange();
    }
}
