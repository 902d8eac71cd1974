/*
 * Plain holder of the settings for one HttpClient request as public fields; unset fields stay
 * null.
 */
package com.lanmetra.util.http;

import org.apache.http.Header;

import java.util.List;

/**
 * Options of one HttpClient request. Every field may stay null.
 */
public class HttpOptions {
    /** GET (the default), POST, PUT, DELETE or HEAD. */
    public String method;
    /** Sent as "Authorization: Bearer <token>". */
    public String authToken;
    /** The Content-Type of the body. */
    public String contentType;
    /**
     * The request body as raw bytes, of the type given by contentType.
     */
    public byte[] body;
    /** Extra request headers; HttpUtil.buildHeaders merges them over the global ones. */
    public List<Header> headers;
}
