/*
 * Downloads and serves offline copies of the feed files for one app key. initializePendingManifest
 * fetches the manifest unless its hash matches the stored one, and downloadFiles starts one
 * request per listed file. Each completion counts down through onFilesFinished, and
 * onManifestFinished finally releases the app's launch and tells the delegate. HttpClient delivers
 * every callback on the main thread, so pendingFiles and fileError are only touched there. The
 * static readers look up files and bitmaps under the current instance's app key, and
 * ResourceManager keeps the decoded images in memory.
 */
package com.lanmetra.util.cache;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.SetupCallback;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.ResourceManager;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The offline cache of one app key: the feed files listed in the setup's cache_manifest, kept in
 * files/local_cache/<APPKEY>/ and looked up by their key (an ActionHandler's feedCacheKey).
 * <p>
 * The manifest is JSON: {"files": [{"key": "kebab_menu", "url": "https://..."}, ...]}. Its hash
 * from the setup is stored once every file has been saved, and a manifest with the stored hash is
 * not downloaded again.
 */
public class LocalCache {

    private static final String TAG = "LocalCache";
    private static final String CACHE_DIR = "local_cache";
    /**
     * Followed by the upper-case app key, so each app key has its own stored hash in the shared
     * preferences.
     */
    private static final String PREF_HASH_PREFIX = "local_cache_hash_";

    private final String appKey;
    /**
     * May stay null; onManifestFinished then only releases the launch.
     */
    private SetupCallback delegate;

    /** Files of the current manifest download still to finish, and whether one failed. */
    private int pendingFiles;
    /**
     * When several files fail, each failure overwrites this field, so the error passed on is the
     * last one reported.
     */
    private Exception fileError;

    public LocalCache(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Told when the manifest download ends, if this app blocks its launch until the cache is
     * ready: onSuccess with the structure url, or onError.
     */
    public void setDelegate(SetupCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * Downloads the manifest at url and then each file it lists, unless hash is the hash of the
     * cache already stored.
     */
    public void initializePendingManifest(String url, final String hash) {
        // A null url, or a hash equal to the stored one, counts as success straight away, so a
        // launch waiting on the cache is released. A null hash never matches, so the manifest is
        // always downloaded.
        if (url == null || (hash != null && hash.equals(getStoredHash(appKey)))) {
            onManifestFinished(null);
            return;
        }

        new HttpClient(new HttpCallback() {
            @Override
            public void onResponse(byte[] data, int status, Map<String, String> headers) {
                // An error status or a missing body ends the manifest here, before any file
                // request is started.
                if (HttpUtil.isErrorStatus(status) || data == null) {
                    onManifestFinished(new IOException("Cache manifest download failed with status " + status));
                    return;
                }
                try {
                    // The body must be a JSON object with a "files" array. A missing array or
                    // malformed text throws JSONException and ends the load as an error.
                    JSONArray files = new JSONObject(new String(data, "UTF-8")).getJSONArray("files");
                    downloadFiles(files, hash);
                } catch (JSONException | UnsupportedEncodingException ex) {
                    onManifestFinished(ex);
                }
            }

            @Override
            public void onFailure(Exception error) {
                onManifestFinished(error);
            }
        }).execute(url);
    }

    private void downloadFiles(JSONArray files, final String hash) throws JSONException {
        // The count is set before any request starts. Responses are posted to the main thread only
        // after this method returns, so no completion ever sees a partial count.
        pendingFiles = files.length();
        fileError = null;
        // An empty list gets no completion callbacks, so the finish step runs directly and stores
        // the hash of the empty manifest.
        if (pendingFiles == 0) {
            onFilesFinished(hash);
            return;
        }

        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            final String key = file.getString("key");
            new HttpClient(new HttpCallback() {
                @Override
                public void onResponse(byte[] data, int status, Map<String, String> headers) {
                    if (HttpUtil.isErrorStatus(status) || data == null) {
                        fileError = new IOException("Cache file " + key + " download failed with status " + status);
                    } else {
                        try {
                            // A failed write counts as a failed file. The hash is then not stored,
                            // so the whole manifest is fetched again next time.
                            writeFile(getCacheFile(appKey, key), data);
                        } catch (IOException ex) {
                            fileError = ex;
                        }
                    }
                    onFilesFinished(hash);
                }

                @Override
                public void onFailure(Exception error) {
                    fileError = error;
                    onFilesFinished(hash);
                }
            }).execute(file.getString("url"));
        }
    }

    /**
     * Counts one file down; after the last one the hash is stored if every file was saved.
     */
    private void onFilesFinished(String hash) {
        // With 3 files the count goes 2, 1, 0, and only the third call goes on.
        if (--pendingFiles > 0)
            return;
        // A null hash is never stored, so a manifest without one is downloaded again on every
        // call.
        if (fileError == null && hash != null)
            TheChurchApp.getPreferences().edit().putString(PREF_HASH_PREFIX + dirName(appKey), hash).apply();
        onManifestFinished(fileError);
    }

    private void onManifestFinished(Exception error) {
        if (error != null)
            Log.d(TAG, "Cache manifest for " + appKey + " not loaded: " + error);

        // Only an instance still blocking its launch goes on. The flag is cleared before the
        // delegate runs, so the delegate is told at most once per block.
        ApplicationInstance instance = ApplicationInstance.hasInstanceForKey(appKey) ? ApplicationInstance.getInstance(appKey) : null;
        if (instance == null || !instance.getBlockAppLaunch())
            return;

        instance.setBlockAppLaunch(false);
        if (delegate != null) {
            if (error == null)
                delegate.onSuccess(instance.getStructureUrl());
            else
                delegate.onError(error);
        }
    }

    /**
     * The cached file of the current app, null when nothing is cached under key.
     */
    public static byte[] getCachedFile(String key) {
        // Unlike the download side, this uses the current instance's app key, so files cached for
        // another app key are not found.
        File file = getCacheFile(ApplicationInstance.getCurrentInstance().getAppKey(), key);
        if (!file.isFile())
            return null;
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int offset = 0;
                // read may return fewer bytes than asked for, so it loops until the array is full
                // or the stream ends.
                for (int read; offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1; )
                    offset += read;
                return data;
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            Log.d(TAG, "Unable to read cache file " + key + ": " + ex);
            return null;
        }
    }

    /**
     * The cached image under key, scaled to width px (keeping its aspect ratio) when width is
     * above 0. Decoded images are kept by ResourceManager. Null when nothing is cached.
     */
    public static Bitmap getCachedBitmap(String key, int width) {
        // The width is part of the memory key, e.g. "ABC/logo@320". The same image at 320 and at
        // 640 px is decoded and kept separately.
        String memoryKey = dirName(ApplicationInstance.getCurrentInstance().getAppKey()) + "/" + key + "@" + width;
        Bitmap bitmap = ResourceManager.getInstance().getBitmap(memoryKey);
        if (bitmap != null)
            return bitmap;

        byte[] data = getCachedFile(key);
        bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (bitmap != null && width > 0 && bitmap.getWidth() > 0 && bitmap.getWidth() != width) {
            // The height keeps the aspect ratio: a 640x480 image at width 320 gives round(480 *
            // 320 / 640) = 240, and never less than 1 for very flat images.
            int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        // A null bitmap is not stored, so a missing file is looked for again on the next call.
        ResourceManager.getInstance().putBitmap(memoryKey, bitmap);
        return bitmap;
    }

    /**
     * Adds the current app's stored manifest hash and number of cached files.
     */
    public static void debugAppendCacheData(List<Pair<String, String>> params) {
        String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
        String hash = getStoredHash(appKey);
        // File.list returns null when the directory does not exist yet, which is reported as 0
        // files.
        String[] files = getCacheDir(appKey).list();
        params.add(Pair.create("cache_manifest_hash", hash != null ? hash : "none"));
        params.add(Pair.create("cache_file_count", Integer.toString(files != null ? files.length : 0)));
    }

    private static String getStoredHash(String appKey) {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        return preferences.getString(PREF_HASH_PREFIX + dirName(appKey), null);
    }

    /**
     * App keys are matched without regard to case, so the directory uses the upper-case key.
     */
    private static String dirName(String appKey) {
        return appKey != null ? appKey.toUpperCase(Locale.US) : "";
    }

    private static File getCacheDir(String appKey) {
        return new File(new File(TheChurchApp.getInstance().getFilesDir(), CACHE_DIR), dirName(appKey));
    }

    private static File getCacheFile(String appKey, String key) {
        try {
            // Encoding keeps each key a single file name, so "a/b" becomes "a%2Fb" instead of a
            // subdirectory.
            return new File(getCacheDir(appKey), URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        File dir = file.getParentFile();
        // The directory is created on the first write. If mkdirs fails and no directory exists,
        // the file ends as an error.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
