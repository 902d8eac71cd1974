/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.NotificationOptions
 * and its Builder.
 */
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {

    private List<String> actions;
    private int[] compatActionIndices;
    private String targetActivityClassName;
    private long skipStepMs;

    private NotificationOptions() {
    }

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        /**
         * Nothing is checked here; the Cast framework rejects compat indices that are too many or
         * point outside the action list.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            options.actions = actions;
            options.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setTargetActivityClassName(String targetActivityClassName) {
            options.targetActivityClassName = targetActivityClassName;
            return this;
        }

        public Builder setSkipStepMs(long skipStepMs) {
            options.skipStepMs = skipStepMs;
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
