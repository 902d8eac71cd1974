/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.CastMediaOptions
 * and its Builder.
 */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    private String expandedControllerActivityClassName;
    private NotificationOptions notificationOptions;

    private CastMediaOptions() {
    }

    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setExpandedControllerActivityClassName(String expandedControllerActivityClassName) {
            options.expandedControllerActivityClassName = expandedControllerActivityClassName;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build() {
            // Returns the same object on every call, so a later setter still changes options
            // already built; the Cast framework's build() makes a new object.
            return options;
        }
    }
}
