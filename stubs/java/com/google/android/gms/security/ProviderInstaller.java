/*
 * Stand-in for Google Play services' com.google.android.gms.security.ProviderInstaller. Play
 * services would install its up-to-date TLS provider. On this host the platform's own provider is
 * the current one, so installIfNeeded checks that Play services is available and that a TLS context
 * can be had from the installed providers, and throws if either fails.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class ProviderInstaller {

    public static void installIfNeeded(Context context) throws GeneralSecurityException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Play services would throw GooglePlayServicesNotAvailableException or its repairable
        // variant here, not GeneralSecurityException.
        if (status != ConnectionResult.SUCCESS)
            throw new GeneralSecurityException("Google Play services not available: " + status);
        SSLContext.getDefault();
    }
}
