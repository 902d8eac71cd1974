/*
 * Lists the actions a FavoritesHandler can have pending.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * The pending action of a FavoritesHandler.
 */
public enum ActionType {
    UNKNOWN,
    NONE,
    ADD,
    REMOVE,
    REFRESH
}
