/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.CastMediaOptions
 * and its Builder, with the member names of the app's obfuscated Play services build: a(String)
 * setExpandedControllerActivityClassName, a(NotificationOptions) setNotificationOptions, a() build.
 */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    private String expandedControllerActivityClassName;
    private NotificationOptions notificationOptions;

    private CastMediaOptions() {
    }

    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder a(String expandedControllerActivityClassName) {
            options.expandedControllerActivityClassName = expandedControllerActivityClassName;
            return this;
        }

        public Builder a(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions a() {
            return options;
        }
    }
}
