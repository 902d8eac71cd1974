/*
 * Resolves a link to where it finally points. resolve starts the task on the AsyncTask thread
 * pool, and doInBackground sends HEAD requests without automatic redirects, following Location
 * headers one hop at a time. onPostExecute then gives the resulting Uri to the callback, if one
 * was given.
 */
package com.lanmetra.util.resolver;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lanmetra.util.HttpUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the redirects of a URL in the background with HEAD requests and hands the final URL to
 * the callback on the main thread. When a hop fails, the last URL reached is handed on.
 */
public class UriResolverTask extends AsyncTask<String, Void, Uri> {
    private static final String TAG = "UriResolverTask";

    /**
     * More hops than this end the resolution at the URL reached so far.
     */
    private static final int MAX_REDIRECTS = 10;

    private final UriResolveCallback callback;

    public UriResolverTask(UriResolveCallback callback) {
        this.callback = callback;
    }

    public void resolve(String url) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    protected Uri doInBackground(String... params) {
        String current = params[0];
        try {
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                HttpUtil.applyGlobalHeaders(connection);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Status and Location are read before disconnect, so the connection is closed on
                // every hop that answers.
                connection.disconnect();

                // Only a 3xx answer with a Location goes on; a relative Location is resolved
                // against the current URL.
                if (status < 300 || status >= 400 || location == null) {
                    break;
                }
                // current changes only after the new URL parses, so on any failure it still holds
                // the last URL reached; a Location of /next keeps the current scheme and host.
                current = new URL(new URL(current), location).toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "unable to resolve " + current + ": " + e);
        }
        // After ten redirects the last target is returned without being requested.
        return Uri.parse(current);
    }

    @Override
    protected void onPostExecute(Uri uri) {
        if (callback != null) {
            callback.onResolved(uri);
        }
    }
}
