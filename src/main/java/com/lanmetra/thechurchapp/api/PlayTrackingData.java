/*
 * Reports playback of one media item to the server under "play/" paths of the API callback URL: a
 * play record, position segments and play/pause events, each sent through AsyncDataUploader. The
 * PlaylistItem constructor creates a playId from the install id and the current time, and holds
 * the play record until the first valid trackPlayPosition call sends it. Position updates upload
 * the @Expose fields keyed by playId, so a newer queued upload replaces an older one. fromJson and
 * toJson round-trip only those fields.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetUtil;

import java.util.ArrayList;

public class PlayTrackingData {
    @Expose public String playId;
    /**
     * Milliseconds per segment; initialize sets it to 300000.
     */
    @Expose public long segmentLength;
    /**
     * Segment indexes in the order playback entered them. An index is appended only when it
     * differs from the last entry.
     */
    @Expose public ArrayList<Integer> segmentLog;
    @Expose public boolean isOffline;

    public static final String EVENT_PLAY = "play";
    public static final String EVENT_PAUSE = "pause";

    public PlayTrackingData() {}

    public PlayTrackingData(PlaylistItem playlistItem) {
        initialize();
        playInstance.sapId = playlistItem.getActiveMediaItemSapId();
        playInstance.url = playlistItem.getActiveMediaItemUrlString();
        playInstance.format = MediaManager.getInstance().videoMode ? "video" : "audio";
    }

    /**
     * Serialized by a plain Gson, so all four fields are sent, with sapId under the key "sapid".
     */
    private class PlayInstance {
        public String playId;
        @SerializedName("sapid") public String sapId;
        public String url;
        public String format;
    }

    /**
     * Non-null only until trackPlayPosition sends it. It stays null on objects built by fromJson,
     * so a restored session never sends a play record.
     */
    private PlayInstance playInstance = null;
    private String callbackUrl = null;
    /**
     * Fetched lazily from ApiClient and cached only once it is non-null.
     */
    private String getCallbackUrl() {
        if (callbackUrl == null) {
            callbackUrl = ApiClient.getInstance().getCallbackUrl();
        }
        return callbackUrl;
    }

    private void trackPlayInstance() {
        String callbackUrl = getCallbackUrl();
        if (callbackUrl != null) {
            Gson gson = new GsonBuilder().create();
            String data = gson.toJson(playInstance);
            AsyncDataUploader asyncDataUploader = AsyncDataUploader.getInstance();
            String urlString = String.format("%splay/track", callbackUrl);
            // Keyed per play and sent with zero retries: offline it is queued, but a failed send
            // is not retried.
            String tag = String.format("NewPlay.%s", playId);
            asyncDataUploader.upload(urlString, data, tag, 0);
        }
    }

    private void initialize() {
        String deviceId = AppUtil.getInstallId();
        playId = deviceId + "." + System.currentTimeMillis();
        segmentLength = 5 * 60 * 1000; // 5 minutes
        segmentLog = new ArrayList<>();
        playInstance = new PlayInstance();
        playInstance.playId = playId;
    }

    public static PlayTrackingData fromJson(String json) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.fromJson(json, PlayTrackingData.class);
    }

    public String toJson() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }

    /**
     * The payload is built by hand rather than with Gson. With no key and zero retries, the event
     * is dropped when offline or when the send fails.
     */
    public void trackEvent(String eventType, long position) {
        String callbackUrl = getCallbackUrl();
        if (callbackUrl != null) {
            String data = String.format("{\"playId\":\"%s\",\"event\":\"%s\", \"position\":%d}", playId, eventType, position);
            AsyncDataUploader asyncDataUploader = AsyncDataUploader.getInstance();
            String urlString = String.format("%splay/event", callbackUrl);
            asyncDataUploader.upload(urlString, data, null, 0);
        }
    }

    /**
     * Positions are in milliseconds, the unit of segmentLength. Example: 10000 gives segment 0,
     * 310000 gives 1, and seeking back to 10000 logs 0 again, so segmentLog becomes [0, 1, 0].
     * Each new entry uploads the whole object.
     */
    public void trackPlayPosition(long position) {
        String callbackUrl = getCallbackUrl();
        if (position < 0) {
            return;
        }
        if (callbackUrl == null) {
            return;
        }
        if (playInstance != null) {
            trackPlayInstance();
            playInstance = null;
        }
        int segmentIndex = (int)(position / segmentLength);
        if (segmentLog.size() == 0 || segmentIndex != segmentLog.get(segmentLog.size() - 1)) {
            segmentLog.add(segmentIndex);
            // Records whether the network was down at the moment this segment was logged.
            isOffline = !NetUtil.isNetworkConnected();
            AsyncDataUploader asyncDataUploader = AsyncDataUploader.getInstance();
            String urlString = String.format("%splay/position", callbackUrl);
            String data = toJson();
            asyncDataUploader.upload(urlString, data, playId, 0);
        }
    }

}
