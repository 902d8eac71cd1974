/*
 * Lets content react to becoming ready and to being paused.
 */
package com.lanmetra.thechurchapp.api;

/**
 * Content that is told when it is ready to show and when it is paused.
 */
public interface ContentLifecycle {
    void onContentReady();

    void onContentPaused();
}
