/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastOptions and its
 * Builder.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;
    private boolean stopReceiverApplicationWhenEndingSession;

    private CastOptions() {
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stopReceiverApplicationWhenEndingSession) {
            options.stopReceiverApplicationWhenEndingSession = stopReceiverApplicationWhenEndingSession;
            return this;
        }

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            // Returns the same object on every call, so a setter called after build() still
            // changes options already built; the Cast framework's build() makes a new CastOptions.
            return options;
        }
    }
}
