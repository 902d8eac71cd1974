/*
 * Sends one HTTP request per execute call. Headers are collected on the calling thread, and send
 * runs on the shared pool, where it follows http(s) redirects by hand and reads the status,
 * headers and body. The result is posted to the main looper and reaches both onResponse methods in
 * turn; any exception, such as a malformed URL or a connection error, reaches onFailure instead.
 * An instance keeps only its callback, so it can be executed more than once.
 */
package com.lanmetra.util.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An asynchronous HTTP request over HttpURLConnection. It runs on AsyncTask.THREAD_POOL_EXECUTOR
 * and calls its HttpCallback back on the main thread.
 */
public class HttpClient {

    private static final String LOG_TAG = "HttpClient";

    /** Redirects to http or https URLs are followed up to this many times. */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Invoked only on the main thread, through the Handler built in execute.
     */
    private final HttpCallback callback;

    public HttpClient(HttpCallback callback) {
        this.callback = callback;
    }

    /**
     * A GET with the global headers.
     */
    public void execute(String url) {
        // With null options, send uses GET and writes no body.
        execute(url, null, null);
    }

    /**
     * Sends the request. The headers are HttpUtil.buildHeaders(options) (global headers with the
     * options' headers over them), then the options' content type and auth token.
     *
     * @param unused always null where it is called
     * @param options may be null, for a GET
     */
    public void execute(final String url, Object unused, final HttpOptions options) {
        // The header values read the app state, so they are taken on the calling thread.
        final Map<String, String> headers = HttpUtil.buildHeaders(options);
        // Created on the calling thread but bound to the main looper, so callbacks land on the
        // main thread whichever thread called execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Response response = send(url, options, headers);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The data callback always runs before the location callback, and both
                            // run within one main-thread message.
                            callback.onResponse(response.body, response.status, response.headers);
                            callback.onResponse(response.location);
                        }
                    });
                } catch (final Exception ex) {
                    // Error statuses are not failures here; only exceptions, such as an
                    // unreachable host or a malformed url, arrive in this branch.
                    Log.d(LOG_TAG, "Request failed: " + url + " " + ex);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(ex);
                        }
                    });
                }
            }
        });
    }

    /**
     * Carries the result from the pool thread to the main thread. It is filled once in send and
     * only read afterwards.
     */
    private static class Response {
        int status;
        byte[] body;
        Map<String, String> headers;
        String location;
    }

    /**
     * Runs on the pool thread. Redirects are followed here, with the same method and body, so that
     * a redirect to another scheme ends the request and its Location is reported instead.
     */
    private static Response send(String url, HttpOptions options, Map<String, String> headers) throws IOException {
        // The method is fixed once here and reused on every hop of the redirect loop.
        String method = (options != null && options.method != null) ? options.method : "GET";
        URL target = new URL(url);

        // Each hop opens a new connection. The finally block disconnects it even when continue
        // moves on to the next hop.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            try {
                // Automatic following is off so that each Location can have its scheme checked
                // before it is followed.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod(method);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet())
                        conn.setRequestProperty(header.getKey(), header.getValue());
                }
                if (options != null && options.contentType != null)
                    conn.setRequestProperty("Content-Type", options.contentType);
                if (options != null && options.authToken != null)
                    conn.setRequestProperty("Authorization", "Bearer " + options.authToken);
                if (options != null && options.body != null) {
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(options.body);
                    out.close();
                }

                int status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // A 3xx response without a Location header is treated as a final response.
                boolean redirect = status >= 300 && status < 400 && location != null;
                // The sixth redirect, after five have been followed, is not followed, and neither
                // is one to a non-http(s) target. In both cases the 3xx response itself is
                // returned.
                URL next = (redirect && redirects < MAX_REDIRECTS) ? toHttpUrl(target, location) : null;
                if (next != null) {
                    target = next;
                    continue;
                }

                Response response = new Response();
                response.status = status;
                response.headers = readHeaders(conn);
                // getErrorStream may give null when the error response has no body; readBody turns
                // that into a null body.
                response.body = readBody(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
                // An unfollowed redirect reports its Location header exactly as sent, so a
                // relative "/next" stays relative. Otherwise the URL reached after any followed
                // redirects is reported.
                response.location = redirect ? location : target.toString();
                return response;
            } finally {
                conn.disconnect();
            }
        }
    }

    /**
     * The redirect target resolved against the current URL, or null when it is not http(s).
     */
    private static URL toHttpUrl(URL base, String location) {
        try {
            // The two-argument constructor resolves a relative Location such as "../b" against the
            // current URL.
            URL url = new URL(base, location);
            return ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())) ? url : null;
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Repeated headers are joined with ", ". The status line (null name) is left out.
     */
    private static Map<String, String> readHeaders(HttpURLConnection conn) {
        // Case-insensitive ordering lets callers find "content-type" under "Content-Type".
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            if (field.getKey() == null)
                continue;
            StringBuilder value = new StringBuilder();
            // Two Set-Cookie values "a=1" and "b=2" become "a=1, b=2".
            for (String part : field.getValue()) {
                if (value.length() > 0)
                    value.append(", ");
                value.append(part);
            }
            headers.put(field.getKey(), value.toString());
        }
        return headers;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until the end of the stream; the finally block closes the
            // stream even when a read fails.
            for (int read; (read = in.read(buffer)) != -1; )
                out.write(buffer, 0, read);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
