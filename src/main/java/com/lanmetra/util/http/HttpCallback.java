package com.lanmetra.util.http;

import java.util.Map;

/**
 * Receives the outcome of an HttpClient request on the main thread. Every method does nothing
 * unless overridden. A response (any status) calls both onResponse methods; a request that gets
 * no response calls onFailure.
 */
public abstract class HttpCallback {

    /**
     * @param data the body, null when the response has none
     * @param status the HTTP status code
     * @param headers the response headers; the names are looked up without regard to case
     */
    public void onResponse(byte[] data, int status, Map<String, String> headers) {
    }

    /**
     * @param location where the response points: the Location of a redirect that was not
     *                 followed (e.g. to a sapfrvbdn: link), otherwise the URL the request ended at
     */
    public void onResponse(String location) {
    }

    /**
     * @param error why the request failed; null when a caller reports a failure of its own
     */
    public void onFailure(Exception error) {
    }
}
