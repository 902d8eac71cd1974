/*
 * Names the kinds of resource a favorites list can hold.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * The kind of resource a favorites list holds. Each type has its own FavoritesHandler.
 */
public enum FavoritesType {
    UNKNOWN,
    APPS,
    MEDIA_ITEMS,
    MEDIA_SERIES
}
