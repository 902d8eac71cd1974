/*
 * Stand-in for Google Cast's com.google.android.gms.cast.MediaLoadOptions and its Builder, with the
 * member names of the app's obfuscated Play services build: a(boolean) setAutoplay, a(long)
 * setPlayPosition, a() build.
 */
package com.google.android.gms.cast;

public class MediaLoadOptions {

    private boolean autoplay = true;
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

        public Builder a(boolean autoplay) {
            options.autoplay = autoplay;
            return this;
        }

        public Builder a(long playPosition) {
            options.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions a() {
            return options;
        }
    }
}
