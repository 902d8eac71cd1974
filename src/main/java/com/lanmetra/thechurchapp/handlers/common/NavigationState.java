package com.lanmetra.thechurchapp.handlers.common;

/**
 * App states that may have a navigation item of their own (see AppHandler.states).
 */
public enum NavigationState {
    LOADING,
    ERROR
}
