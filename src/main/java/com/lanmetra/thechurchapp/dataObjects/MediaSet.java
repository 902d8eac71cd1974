/*
 * Lists the files of one media item and tells audio from video by format. Items come either from
 * JSON through fromJson or from URLs through addItem, which takes the format from the path
 * extension. resolveFormatOfMimeType maps a mime type to the same format names. getAudioUrl and
 * getVideoMediaItem return the first matching item in list order, so the order of adding decides
 * which file is picked.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ImageTypeAdapterFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The files of one media item (e.g. an mp3 and an mp4 of the same talk). The format of a file
 * is its extension ("mp3", "mp4", "m3u8", ...).
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem> {

    /**
     * Formats are compared in lowercase against these lists; a format found in neither list is
     * neither audio nor video.
     */
    private static final List<String> AUDIO_FORMATS = Arrays.asList("mp3", "m4a", "aac", "ogg", "oga", "wav", "flac");
    private static final List<String> VIDEO_FORMATS = Arrays.asList("mp4", "m4v", "mov", "m3u8", "webm", "3gp", "mkv");

    /**
     * Filled once in the static block and only read afterwards; the keys are lowercase mime types
     * and the values match entries of the format lists.
     */
    private static final Map<String, String> MIME_FORMATS = new HashMap<>();

    static {
        MIME_FORMATS.put("audio/mpeg", "mp3");
        MIME_FORMATS.put("audio/mp3", "mp3");
        MIME_FORMATS.put("audio/mp4", "m4a");
        MIME_FORMATS.put("audio/x-m4a", "m4a");
        MIME_FORMATS.put("audio/aac", "aac");
        MIME_FORMATS.put("audio/ogg", "ogg");
        MIME_FORMATS.put("audio/wav", "wav");
        MIME_FORMATS.put("audio/x-wav", "wav");
        MIME_FORMATS.put("audio/flac", "flac");
        MIME_FORMATS.put("video/mp4", "mp4");
        MIME_FORMATS.put("video/x-m4v", "m4v");
        MIME_FORMATS.put("video/quicktime", "mov");
        MIME_FORMATS.put("application/x-mpegurl", "m3u8");
        MIME_FORMATS.put("application/vnd.apple.mpegurl", "m3u8");
        MIME_FORMATS.put("video/webm", "webm");
        MIME_FORMATS.put("video/3gpp", "3gp");
        MIME_FORMATS.put("video/x-matroska", "mkv");
    }

    public static class MediaItem {
        @Expose public URL url;
        @Expose @SerializedName("format") public String formatString;
        @Expose public String sapId;
        @Expose public ImageSet images;
        /** Seconds. */
        @Expose public double duration;

        public boolean isAudio() {
            // Lowercasing with Locale.US keeps letters such as "I" from turning into a
            // locale-specific form, so "MP3" matches "mp3" on every device.
            return formatString != null && AUDIO_FORMATS.contains(formatString.toLowerCase(Locale.US));
        }

        public boolean isVideo() {
            return formatString != null && VIDEO_FORMATS.contains(formatString.toLowerCase(Locale.US));
        }
    }

    public MediaSet() {
        super();
    }

    public static MediaSet fromJson(String json) {
        if (json == null) {
            return null;
        }

        // Only fields marked with Expose are read; a null string gives null without parsing.
        return createGson().fromJson(json, MediaSet.class);
    }

    /**
     * The format of a mime type, e.g. "mp3" for "audio/mpeg"; null when unknown.
     */
    public static String resolveFormatOfMimeType(String mimeType) {
        // The lookup ignores case, so "Audio/MPEG" gives "mp3".
        return mimeType != null ? MIME_FORMATS.get(mimeType.toLowerCase(Locale.US)) : null;
    }

    public String toJson() {
        return createGson().toJson(this);
    }

    /**
     * addItem creates its items through this method.
     */
    public MediaItem CreateMediaItem() {
        return new MediaItem();
    }

    /**
     * Adds a file; its format is the extension of the path, e.g. "mp4" for "/media/talk.mp4".
     */
    public void addItem(URL url, String encodedPath) {
        MediaItem item = CreateMediaItem();
        item.url = url;
        // The extension counts only after the last slash: "/media.v2/talk" has no format because
        // its dot lies in a directory name. The format then stays null, and the item is neither
        // audio nor video. encodedPath must not be null.
        int dot = encodedPath.lastIndexOf('.');
        if (dot >= 0 && dot > encodedPath.lastIndexOf('/')) {
            item.formatString = encodedPath.substring(dot + 1).toLowerCase(Locale.US);
        }
        add(item);
    }

    public URL getAudioUrl() {
        for (MediaItem item : this) {
            if (item.isAudio()) {
                return item.url;
            }
        }

        return null;
    }

    public URL getVideoUrl() {
        MediaItem item = getVideoMediaItem();
        return item != null ? item.url : null;
    }

    public MediaItem getVideoMediaItem() {
        for (MediaItem item : this) {
            if (item.isVideo()) {
                return item;
            }
        }

        return null;
    }

    /**
     * A new Gson is built on each call; it handles only Expose fields and lets
     * ImageTypeAdapterFactory read and write each item's ImageSet.
     */
    private static Gson createGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(ImageTypeAdapterFactory.FACTORY).create();
    }
}
