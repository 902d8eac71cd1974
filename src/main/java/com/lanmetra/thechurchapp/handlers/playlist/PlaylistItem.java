/*
 * Describes one item for playback and for the download library, and picks which media URL and
 * artwork to use. getKey gives the identity used by matches, by the library and by its sharing
 * data. getActiveMediaItem and getActiveMediaItemUrlString choose between the video rendition, the
 * audio rendition and a finished local file. That choice depends on the download state and on
 * MediaManager's video mode. copy makes the library's own instance, which PlaylistLibrary then
 * marks as downloading.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One playable item: its texts, its media (an audio and possibly a video rendition), the last
 * played position and, for items of the PlaylistLibrary, the state of its download. The @Expose
 * fields are what the library keeps on disk; the media goes there as mediaJson.
 */
public class PlaylistItem {
    public enum DownloadState {
        UNKNOWN,
        ONLINE_FILE,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED,
        DELETED
    }

    @Expose public String appTitle;
    @Expose public String title;
    @Expose public String artist;
    @Expose public List<String> alternativeRows = new ArrayList<String>();
    @Expose public Date date;
    public MediaSet media;
    /**
     * -1 means never played; isNew treats 0 as unplayed too.
     */
    @Expose public int lastPlayedPosition = -1;
    /**
     * Not kept on disk, and copy does not carry it over.
     */
    public PlayTrackingData playTrackingData;

    @Expose public DownloadState downloadState = DownloadState.UNKNOWN;
    /**
     * Set by PlaylistLibrary.download: the content length while copying (0 when unknown), then the
     * bytes actually written.
     */
    @Expose public long downloadTotalBytes = 0;
    @Expose public long downloadBytesComplete = 0;
    /** Estimated milliseconds left while downloading, 0 otherwise. */
    public long downloadTimeRemaining = 0;
    /** The downloaded media file. */
    @Expose public String localPath;
    /** The downloaded artwork, as a file URI. */
    @Expose public String albumArtSource;
    /** The media as JSON, filled only while the library is written or read. */
    @Expose String mediaJson;

    public PlaylistItem() {
    }

    /**
     * A copy for the library: the same texts and media, a fresh position and download state.
     */
    public PlaylistItem copy() {
        PlaylistItem item = new PlaylistItem();
        item.appTitle = appTitle;
        item.title = title;
        item.artist = artist;
        item.alternativeRows = alternativeRows != null ? new ArrayList<String>(alternativeRows) : new ArrayList<String>();
        item.date = date;
        // The MediaSet is shared with the original, not copied; playTrackingData, the position and
        // the download fields keep their defaults.
        item.media = media;
        return item;
    }

    public boolean isDownloadComplete() {
        return downloadState == DownloadState.DOWNLOAD_COMPLETE;
    }

    /**
     * A downloaded item that has not been played yet.
     */
    public boolean isNew() {
        return isDownloadComplete() && lastPlayedPosition <= 0;
    }

    /**
     * The media item to play: the video while the player is in video mode and this item is
     * streamed (downloads are audio), otherwise the audio.
     */
    public MediaSet.MediaItem getActiveMediaItem() {
        if (media == null || media.size() == 0) return null;

        // UNKNOWN covers items never added to the library; any library state, even DOWNLOADING or
        // DOWNLOAD_FAILED, plays audio.
        boolean streamed = (downloadState == DownloadState.UNKNOWN || downloadState == DownloadState.ONLINE_FILE);
        if (streamed && MediaManager.getInstance().videoMode) {
            MediaSet.MediaItem video = media.getVideoMediaItem();
            if (video != null) return video;
        }
        return getAudioMediaItem();
    }

    /**
     * The item whose URL is the media's audio URL; the first item when there is none.
     */
    public MediaSet.MediaItem getAudioMediaItem() {
        if (media == null || media.size() == 0) return null;
        URL audioUrl = media.getAudioUrl();
        if (audioUrl != null) {
            for (MediaSet.MediaItem item : media) {
                // URLs are compared as strings, so any textual difference, such as a trailing
                // slash, means no match and the first item is used.
                if (item.url != null && audioUrl.toString().equals(item.url.toString())) return item;
            }
        }
        return media.get(0);
    }

    public String getActiveMediaItemSapId() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null ? item.sapId : null;
    }

    /**
     * The local file for a finished download, otherwise the media URL.
     */
    public String getActiveMediaItemUrlString() {
        // A completed item without a localPath falls back to the network URL.
        if (isDownloadComplete() && localPath != null) {
            return Uri.fromFile(new File(localPath)).toString();
        }
        MediaSet.MediaItem item = getActiveMediaItem();
        return (item != null && item.url != null) ? item.url.toString() : null;
    }

    /**
     * The artwork of the active media item at the preferred size, or of the first item that has
     * images.
     */
    public URL getAlbumArtUrl() {
        if (media == null) return null;
        MediaSet.MediaItem active = getActiveMediaItem();
        if (active != null && active.images != null) {
            // A null from getOptimalUrl is returned as it is; the loop below runs only when the
            // active item has no image set.
            return active.images.getOptimalUrl(DeviceUtils.getPreferredImageSize(), 0, null);
        }
        for (MediaSet.MediaItem item : media) {
            if (item.images != null) {
                return item.images.getOptimalUrl(DeviceUtils.getPreferredImageSize(), 0, null);
            }
        }
        return null;
    }

    public String getAlbumArtSource() {
        return albumArtSource;
    }

    /**
     * The artist; without one the first extra line, where a date comes first.
     */
    public String getSubtitle() {
        if (StringUtils.isNotEmpty(artist)) return artist;
        // The date is formatted in the device locale's long style; alternativeRows is used only
        // when there is neither an artist nor a date.
        if (date != null) return DateFormat.getDateInstance(DateFormat.LONG).format(date);
        if (alternativeRows != null && alternativeRows.size() > 0) return alternativeRows.get(0);
        return null;
    }

    /**
     * What identifies the item's media: the sapid of its first media item that has one,
     * otherwise the audio URL, otherwise the title.
     */
    public String getKey() {
        if (media != null) {
            for (MediaSet.MediaItem item : media) {
                // The first sapId among all the media items wins, not only the active one's, so
                // the key is the same in audio and video mode.
                if (StringUtils.isNotEmpty(item.sapId)) return item.sapId;
            }
            URL audioUrl = media.getAudioUrl();
            if (audioUrl != null) return audioUrl.toString();
        }
        // Items with no sapId and no audio URL are keyed by title, so two such items with equal
        // titles match; a null title gives a null key that matches nothing.
        return title;
    }

    /**
     * Whether the other item is for the same media. Null matches nothing.
     */
    public boolean matches(PlaylistItem other) {
        if (other == null) return false;
        if (other == this) return true;
        String key = getKey();
        return key != null && key.equals(other.getKey());
    }
}
