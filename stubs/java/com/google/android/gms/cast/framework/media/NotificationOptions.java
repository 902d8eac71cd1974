/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.NotificationOptions
 * and its Builder, with the member names of the app's obfuscated Play services build:
 * a(List, int[]) setActions, a(String) setTargetActivityClassName, a(long) setSkipStepMs, a() build.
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

        public Builder a(List<String> actions, int[] compatActionIndices) {
            options.actions = actions;
            options.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder a(String targetActivityClassName) {
            options.targetActivityClassName = targetActivityClassName;
            return this;
        }

        public Builder a(long skipStepMs) {
            options.skipStepMs = skipStepMs;
            return this;
        }

        public NotificationOptions a() {
            return options;
        }
    }
}
