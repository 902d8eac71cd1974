/*
 * Receives a feed result: body, HTTP status and headers, or the exception that stopped the load.
 */
package com.lanmetra.thechurchapp.api;

import java.util.Map;

/**
 * Told when a feed has loaded or failed. A status of -1 means the data came from the local cache,
 * and the headers are then null.
 */
public interface FeedCallback {
    void FeedLoaded(String data, int httpStatus, Map<String, String> headers);

    void FeedLoadError(Exception ex);
}
