/*
 * Callbacks for the screen hosting a handler: load done or failed, and its title.
 */
package com.lanmetra.thechurchapp.api;

/**
 * Hosts the content of a handler and is told when its data has loaded or failed.
 */
public interface ContentHost {
    void onLoadCompleted();

    void onLoadFailed();

    void showActionBarTitle(String title);
}
