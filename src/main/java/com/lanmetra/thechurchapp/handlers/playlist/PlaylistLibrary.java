/*
 * Keeps the downloaded playlist items in memory, backed by one JSON file, and downloads their
 * audio and artwork. All state is static: the items list loads lazily through ensureLoaded, and
 * sharing maps item keys to SharingData. running holds the items with a download in flight, so
 * that none starts twice. Each download runs on the single background thread, and finishDownload
 * then posts to the main thread to record the paths and state and to save. Removal takes two
 * steps: callers set an item to DELETED, which stops its copy loop, and purgeDeletedItems later
 * drops the item and its files.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.SharingData;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The downloaded media ("My Media"). Items and their sharing data are kept in a JSON file in the
 * app's files folder and the media files in its "downloads" folder. Downloads run one at a time in
 * the background; listeners hear about them on the main thread.
 */
public class PlaylistLibrary {
    private static final String TAG = "PlaylistLibrary";
    private static final String FILE_NAME = "playlist_library.json";
    private static final String DOWNLOAD_FOLDER = "downloads";

    /**
     * Progress is reported at most this often (ms).
     */
    private static final long PROGRESS_INTERVAL = 500;

    public interface Listener {
        /** Items were added or removed. */
        void onLibraryChanged();

        /** The download state or progress of an item changed. */
        void onItemUpdated(PlaylistItem item);
    }

    /**
     * The file contents: the items and the sharing data (as SharingData XML) by sharing key.
     */
    private static class LibraryFile {
        @Expose List<PlaylistItem> items;
        @Expose Map<String, String> sharing;
    }

    /**
     * Null until ensureLoaded runs; from then on never null, even when the file is missing or
     * unreadable.
     */
    private static List<PlaylistItem> items = null;
    private static final Map<String, SharingData> sharing = new HashMap<String, SharingData>();
    private static final List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Membership uses equals, which PlaylistItem does not override, so it is by instance.
     */
    private static final Set<PlaylistItem> running = new HashSet<PlaylistItem>();
    /**
     * One thread, so downloads wait and run one after another in the order they were started.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The live list, oldest first.
     */
    public static List<PlaylistItem> getItems() {
        ensureLoaded();
        return items;
    }

    public static String getSharingDataKey(PlaylistItem item) {
        return item != null ? item.getKey() : null;
    }

    public static SharingData getSavedSharingData(String key) {
        ensureLoaded();
        // Keys come from getSharingDataKey, for example a media sapid.
        return key != null ? sharing.get(key) : null;
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The library item for the same media, or null.
     */
    public static PlaylistItem findItem(PlaylistItem item) {
        for (PlaylistItem libraryItem : getItems()) {
            // DELETED items are skipped, so an item that is deleted but not yet purged can be
            // added again as a new copy.
            if (libraryItem.downloadState != DownloadState.DELETED && libraryItem.matches(item)) return libraryItem;
        }
        return null;
    }

    /**
     * Adds a copy of the item and starts its download. An item already in the library is not
     * added twice.
     */
    public static void addItem(PlaylistItem item, SharingData sharingData) {
        // findItem calls getItems and so ensureLoaded, which is why items is not null on the lines
        // below.
        if (item == null || findItem(item) != null) return;

        PlaylistItem libraryItem = item.copy();
        libraryItem.downloadState = DownloadState.DOWNLOADING;
        items.add(libraryItem);
        if (sharingData != null && sharingData.hasContent()) {
            sharing.put(getSharingDataKey(libraryItem), sharingData);
        }
        // Saved before the download starts, so after a restart the item reads back as DOWNLOADING
        // and restartDownloads can pick it up.
        save();
        notifyLibraryChanged();
        startDownload(libraryItem);
    }

    /**
     * Starts again every download that has not finished, failed ones included.
     */
    public static void restartDownloads() {
        for (PlaylistItem item : getItems()) {
            // startDownload skips items already in running, so calling this while downloads are in
            // flight starts no duplicates.
            if (item.downloadState == DownloadState.DOWNLOADING || item.downloadState == DownloadState.DOWNLOAD_FAILED) {
                item.downloadState = DownloadState.DOWNLOADING;
                startDownload(item);
            }
        }
    }

    /**
     * Removes the DELETED items with their files. Stops the player if it plays one of them.
     */
    public static void purgeDeletedItems() {
        List<PlaylistItem> deleted = new ArrayList<PlaylistItem>();
        for (PlaylistItem item : getItems()) {
            if (item.downloadState == DownloadState.DELETED) deleted.add(item);
        }
        if (deleted.isEmpty()) return;

        // Items leave the list before their keys are checked, so findItemByKey sees only the
        // remaining items; the sharing data stays when a remaining item has the same key.
        items.removeAll(deleted);
        for (PlaylistItem item : deleted) {
            deleteFiles(item);
            String key = getSharingDataKey(item);
            if (key != null && findItemByKey(key) == null) sharing.remove(key);
            // The player is told only when it is playing from downloads.
            if (item.matches(MediaManager.getInstance().getCurrentItem()) && MediaManager.getInstance().playingFromDownloads) {
                MediaManager.getInstance().onLocalItemDeleted(item);
            }
        }
        save();
        notifyLibraryChanged();
    }

    public static boolean hasCompletedDownloads() {
        for (PlaylistItem item : getItems()) {
            if (item.isDownloadComplete()) return true;
        }
        return false;
    }

    /**
     * Writes the library file, e.g. after a played position changed.
     */
    public static void save() {
        ensureLoaded();
        LibraryFile data = new LibraryFile();
        data.items = items;
        data.sharing = new HashMap<String, String>();
        for (Map.Entry<String, SharingData> entry : sharing.entrySet()) {
            data.sharing.put(entry.getKey(), SharingData.toXml(entry.getValue()));
        }
        // mediaJson is refreshed on every item just before writing, because media has no @Expose
        // and would otherwise not be written.
        for (PlaylistItem item : items) {
            item.mediaJson = item.media != null ? item.media.toJson() : null;
        }

        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(getLibraryFile()), "UTF-8");
            createGson().toJson(data, writer);
        } catch (Exception e) {
            // A failure is only logged; the in-memory library stays as it is.
            Log.e(TAG, "unable to save the library: " + e);
        } finally {
            close(writer);
        }
    }

    private static void ensureLoaded() {
        if (items != null) return;
        // Set before the read, so a failed read leaves the items parsed so far (or none) and the
        // file is not read again.
        items = new ArrayList<PlaylistItem>();

        File file = getLibraryFile();
        if (!file.exists()) return;

        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            LibraryFile data = createGson().fromJson(reader, LibraryFile.class);
            if (data != null && data.items != null) {
                for (PlaylistItem item : data.items) {
                    // media is rebuilt from mediaJson, since Gson does not fill it.
                    item.media = MediaSet.fromJson(item.mediaJson);
                    if (item.alternativeRows == null) item.alternativeRows = new ArrayList<String>();
                    items.add(item);
                }
            }
            if (data != null && data.sharing != null) {
                for (Map.Entry<String, String> entry : data.sharing.entrySet()) {
                    SharingData sharingData = SharingData.parseSharingData(entry.getValue());
                    // Entries that fail to parse are dropped.
                    if (sharingData != null) sharing.put(entry.getKey(), sharingData);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to read the library: " + e);
        } finally {
            close(reader);
        }
    }

    private static Gson createGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    private static File getLibraryFile() {
        return new File(TheChurchApp.getInstance().getFilesDir(), FILE_NAME);
    }

    private static File getDownloadFolder() {
        File folder = new File(TheChurchApp.getInstance().getFilesDir(), DOWNLOAD_FOLDER);
        folder.mkdirs();
        return folder;
    }

    private static PlaylistItem findItemByKey(String key) {
        for (PlaylistItem item : items) {
            // key must not be null; the only caller checks that first.
            if (key.equals(getSharingDataKey(item))) return item;
        }
        return null;
    }

    private static void deleteFiles(PlaylistItem item) {
        if (item.localPath != null) new File(item.localPath).delete();
        if (item.albumArtSource != null) {
            String path = Uri.parse(item.albumArtSource).getPath();
            // albumArtSource holds a file URI, so its path is the file on disk.
            if (path != null) new File(path).delete();
        }
    }

    private static void startDownload(final PlaylistItem item) {
        if (running.contains(item)) return;
        final MediaSet.MediaItem audio = item.getAudioMediaItem();
        if (audio == null || audio.url == null) {
            // An item without an audio URL fails at once, with no background work.
            item.downloadState = DownloadState.DOWNLOAD_FAILED;
            save();
            notifyItemUpdated(item);
            return;
        }

        running.add(item);
        // The name is a hex hash of the item key plus the current milliseconds, so a second
        // download of the same item gets a new name; String.valueOf turns a null key into "null"
        // before hashing.
        final String name = Integer.toHexString(String.valueOf(getSharingDataKey(item)).hashCode()) + "-" + System.currentTimeMillis();
        // Read on the calling thread, before the background task runs.
        final URL artUrl = item.getAlbumArtUrl();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File media = new File(getDownloadFolder(), name + extensionOf(audio.url));
                boolean success = download(audio.url, media, item);
                File art = null;
                if (success && artUrl != null) {
                    art = new File(getDownloadFolder(), name + ".art");
                    // Art that fails is left out; only the media decides success.
                    if (!download(artUrl, art, null)) art = null;
                }
                // A partial media file is removed; no art is fetched when the media failed.
                if (!success) media.delete();
                finishDownload(item, success ? media : null, art);
            }
        });
    }

    private static void finishDownload(final PlaylistItem item, final File media, final File art) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // running is changed only in startDownload and here.
                running.remove(item);
                item.downloadTimeRemaining = 0;
                // A deleted item keeps its state; its files go.
                if (item.downloadState == DownloadState.DELETED || !items.contains(item)) {
                    if (media != null) media.delete();
                    if (art != null) art.delete();
                    return;
                }
                // media is non-null only on success, so this branch records the local file and
                // marks the item complete.
                if (media != null) {
                    item.localPath = media.getAbsolutePath();
                    item.albumArtSource = art != null ? Uri.fromFile(art).toString() : null;
                    item.downloadState = DownloadState.DOWNLOAD_COMPLETE;
                } else {
                    item.downloadState = DownloadState.DOWNLOAD_FAILED;
                }
                save();
                notifyItemUpdated(item);
            }
        });
    }

    /**
     * Runs on the download thread. With an item, its byte counts and time remaining follow the
     * copy; a deleted item stops it.
     */
    private static boolean download(URL url, File target, PlaylistItem item) {
        InputStream in = null;
        OutputStream out = null;
        try {
            URLConnection connection = url.openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpUtil.applyGlobalHeaders(connection);
                // An error status returns false before any file is opened.
                if (HttpUtil.isErrorStatus(((HttpURLConnection) connection).getResponseCode())) return false;
            }
            // -1 when the server gives no length; the total is then stored as 0 and no time
            // remaining is estimated.
            long total = connection.getContentLengthLong();
            long done = 0;
            long start = SystemClock.elapsedRealtime();
            long lastReport = 0;
            if (item != null) {
                item.downloadTotalBytes = Math.max(total, 0);
                item.downloadBytesComplete = 0;
            }

            in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before the write, so a delete stops the copy within
                // one buffer; the false result makes the caller delete the partial file.
                if (item != null && item.downloadState == DownloadState.DELETED) return false;
                out.write(buffer, 0, count);
                done += count;
                if (item != null) {
                    item.downloadBytesComplete = done;
                    long elapsed = SystemClock.elapsedRealtime() - start;
                    // Example: 2000000 of 8000000 bytes after 10000 ms gives 10000 × 6000000 /
                    // 2000000 = 30000 ms left.
                    if (total > 0 && done > 0) {
                        // Time left at the average rate so far.
                        item.downloadTimeRemaining = elapsed * (total - done) / done;
                    }
                    // lastReport starts at 0, so the first report comes once 500 ms have passed;
                    // each report is posted to the main thread.
                    if (elapsed - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = elapsed;
                        notifyItemUpdated(item);
                    }
                }
            }
            // The final total is the number of bytes received, replacing 0 or a header length that
            // did not match.
            if (item != null) item.downloadTotalBytes = done;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "download of " + url + " failed: " + e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * ".mp3" for ".../talk.mp3"; empty when the path has no extension.
     */
    private static String extensionOf(URL url) {
        String path = url.getPath();
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "/a.b/file" gives ""; the
        // extension keeps its dot and its case.
        return (dot > slash) ? path.substring(dot) : "";
    }

    private static void notifyLibraryChanged() {
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // called; this runs on the caller's thread.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onLibraryChanged();
        }
    }

    /**
     * May be called from the download thread; listeners hear it on the main thread.
     */
    private static void notifyItemUpdated(final PlaylistItem item) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener list is copied when the post runs, so a listener removed before
                // then is not called.
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    listener.onItemUpdated(item);
                }
            }
        });
    }

    private static void close(Closeable closeable) {
        try {
            // Close errors are ignored, so a failed close never changes the outcome of the read or
            // write.
            if (closeable != null) closeable.close();
        } catch (Exception e) {
        }
    }
}
