/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.OptionsProvider: the
 * app's class named in the manifest meta-data OPTIONS_PROVIDER_CLASS_NAME, which CastContext asks
 * for its options.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
