/*
 * Opens the app's page in the system settings, which is the only place a LOCATION setting can
 * change.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Opens the system settings of this app, where its location permission is granted.
 */
public class LocationSettingsHandler extends NavigationHandler {

    @Override
    public void navigate(Context context, int option, int target) {
        // The "package:" URI makes Android open this app's own details page rather than a general
        // settings list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            // As in SharingHelper, a context that is not an Activity needs a new task to start the
            // settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
