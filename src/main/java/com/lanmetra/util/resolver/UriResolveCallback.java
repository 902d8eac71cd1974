/*
 * Callback type for UriResolverTask, which calls it from onPostExecute.
 */
package com.lanmetra.util.resolver;

import android.net.Uri;

/**
 * Receives the final address of a resolved URL, on the main thread.
 */
public interface UriResolveCallback {
    void onResolved(Uri uri);
}
