/*
 * Names which of the two detail screens a handler leads to.
 */
package com.lanmetra.thechurchapp.handlers.common;

/**
 * The kind of detail a handler shows.
 */
public enum HandlerType {
    MediaDetail,
    EventDetail
}
