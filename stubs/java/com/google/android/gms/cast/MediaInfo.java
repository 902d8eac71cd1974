/*
 * Stand-in for Google Cast's com.google.android.gms.cast.MediaInfo and its Builder, with the member
 * names of the app's obfuscated Play services build: a() getContentId, c() getContentType,
 * d() getMetadata; Builder a(String) setContentType, a(MediaMetadata) setMetadata, a(int)
 * setStreamType, a() build.
 */
package com.google.android.gms.cast;

public final class MediaInfo {

    private final String contentId;
    private String contentType;
    private MediaMetadata metadata;
    private int streamType = -1;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String a() {
        return contentId;
    }

    public String c() {
        return contentType;
    }

    public MediaMetadata d() {
        return metadata;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            if (contentId == null)
                throw new IllegalArgumentException("contentId cannot be null");
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder a(String contentType) {
            mediaInfo.contentType = contentType;
            return this;
        }

        public Builder a(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public Builder a(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public MediaInfo a() {
            return mediaInfo;
        }
    }
}
