/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. The
 * simulated device has Play services (these stand-ins are that host program): the check gives
 * SUCCESS, unless the device's package manager lists the Play services package
 * "com.google.android.gms" as disabled (SERVICE_DISABLED).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // A missing package gives SUCCESS here, where Play services would report SERVICE_MISSING.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            // not registered with the package manager: the stand-in itself is the installed service
            return ConnectionResult.SUCCESS;
        }
    }
}
