/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastOptions and its
 * Builder, with the member names of the app's obfuscated Play services build: a(CastMediaOptions)
 * setCastMediaOptions, a(String) setReceiverApplicationId, a() build, and a(boolean), a boolean
 * option whose published name the calls don't tell (kept as given).
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;
    private boolean option;

    private CastOptions() {
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder a(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        public Builder a(boolean option) {
            options.option = option;
            return this;
        }

        public Builder a(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions a() {
            return options;
        }
    }
}
