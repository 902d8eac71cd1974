/*
 * Represents one button-like entry, read from JSON with its target handler under the key "action"
 * and any further handlers in actions. getNavigationHandler works out what a tap opens.
 * loadContent loads the ItemContentHandler actions and merges their results back into this item
 * before telling the caller.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab, menu or detail row: a name, an icon and the handler it opens.
 */
public class ButtonItem {

    @Expose public String name;

    @Expose public String icon;

    @Expose public String title;

    @Expose public String subtitle;

    @Expose public List<ActionHandler> actions;

    @Expose public ImageSet images;

    @Expose @SerializedName("action") protected NavigationHandler navigationHandler;

    public ButtonItem() {
    }

    public ButtonItem(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to the title, e.g. one merged by ItemContentHandler.mergeInto.
     */
    public String getName() {
        return StringUtils.isNotEmpty(name) ? name : title;
    }

    /**
     * The handler given to the item, else its first navigation action.
     */
    public NavigationHandler getNavigationHandler() {
        // A handler passed in or read from "action" always wins; actions is searched only when it
        // is null. The result of the search is not stored, so each call searches again.
        if (navigationHandler == null && actions != null) {
            for (ActionHandler action : actions) {
                if (action instanceof NavigationHandler) {
                    return (NavigationHandler) action;
                }
            }
        }

        return navigationHandler;
    }

    /**
     * Loads the item content among its actions. Each one, once loaded, merges its title,
     * subtitle, actions and images into this item and then tells the listener.
     */
    public void loadContent(final ContentHandler.ContentListener listener) {
        if (actions == null) {
            return;
        }

        // Loops over a copy, so actions merged into this item while loading do not disturb the
        // iteration.
        for (ActionHandler action : new ArrayList<>(actions)) {
            if (action instanceof ItemContentHandler) {
                final ItemContentHandler content = (ItemContentHandler) action;
                content.setOnContentLoadedListener(new ContentHandler.ContentListener() {
                    @Override
                    public void onContentLoaded(ContentHandler handler) {
                        content.mergeInto(ButtonItem.this);
                        // The listener is optional and is told once for every content action that
                        // finishes loading.
                        if (listener != null) {
                            listener.onContentLoaded(handler);
                        }
                    }
                });
                // Each content action loads on its own, and the result of loadData is not checked.
                content.loadData();
            }
        }
    }
}
