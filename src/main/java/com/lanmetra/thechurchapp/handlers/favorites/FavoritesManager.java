/*
 * A single shared FavoritesManager, created on the first getInstance call, that owns one
 * FavoritesHandler for each favorites type. All three handlers are built in the constructor and
 * stored under fixed string keys.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import java.util.HashMap;

public class FavoritesManager {
    private static FavoritesManager instance = null;

    private HashMap<String, FavoritesHandler> handlers;

    public FavoritesManager() {
        this.handlers = new HashMap<>();
        handlers.put("apps", new FavoritesHandler(FavoritesType.APPS));
        handlers.put("mediaItems", new FavoritesHandler(FavoritesType.MEDIA_ITEMS));
        handlers.put("mediaSeries", new FavoritesHandler(FavoritesType.MEDIA_SERIES));
    }

    public static FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    /**
     * Maps each type to its stored handler and returns null for UNKNOWN or any other type.
     */
    public FavoritesHandler getHandler(FavoritesType type) {
        switch (type) {
            case APPS: return handlers.get("apps");
            case MEDIA_ITEMS: return handlers.get("mediaItems");
            case MEDIA_SERIES: return handlers.get("mediaSeries");
            default: return null;
        }
    }
}
