/*
 * Names the states a FavoritesHandler can be in, with separate default and auth errors.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * The state of a FavoritesHandler. New actions start only from READY_FOR_ACTION.
 */
public enum HandlerState {
    UNKNOWN,
    NONE,
    READY_FOR_ACTION,
    ACTION_PENDING,
    ERROR_DEFAULT,
    ERROR_AUTH
}
