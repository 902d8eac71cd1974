/*
 * Stand-in for Google Cast's com.google.android.gms.cast.MediaLoadOptions and its Builder.
 */
package com.google.android.gms.cast;

public class MediaLoadOptions {

    private boolean autoplay = true;
    /**
     * Cast's options also hold playback rate, active tracks and custom data; these keep only two.
     */
    private long playPosition = 0;

    private MediaLoadOptions() {
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public static class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) {
            options.autoplay = autoplay;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            options.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return options;
        }
    }
}
