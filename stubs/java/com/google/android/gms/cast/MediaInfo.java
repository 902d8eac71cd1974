/*
 * Stand-in for Google Cast's com.google.android.gms.cast.MediaInfo and its Builder.
 */
package com.google.android.gms.cast;

public final class MediaInfo {

    private final String contentId;
    private String contentType;
    private MediaMetadata metadata;
    /**
     * Stored by the builder but read by nothing here; Cast's MediaInfo exposes it through
     * getStreamType.
     */
    private int streamType = -1;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            if (contentId == null)
                throw new IllegalArgumentException("contentId cannot be null");
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mediaInfo.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
