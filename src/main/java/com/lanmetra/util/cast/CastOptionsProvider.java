/*
 * Supplies the Cast framework with its options: a fixed receiver application ID, a media
 * notification with rewind, play/pause and stop-casting actions, and CastActivity as both the
 * notification target and the expanded controller.
 */
package com.lanmetra.util.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.util.StringUtils;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No additional session providers are supplied.
        return null;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        String APP_ID = "CC1AD845";
        if (StringUtils.isNotEmpty(""))
            APP_ID = "";

        // The int array lists indexes into the action list for the compact view, so all three
        // actions appear there; the skip step of 15000 ms makes rewind jump back 15 seconds.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(Arrays.asList("com.google.android.gms.cast.framework.action.REWIND",
                        "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                        "com.google.android.gms.cast.framework.action.STOP_CASTING"), new int[]{0, 1, 2})
                .setTargetActivityClassName(CastActivity.class.getName()).setSkipStepMs(15000L).build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(CastActivity.class.getName())
                .setNotificationOptions(notificationOptions)
                .build();
        // Ending the session also stops the receiver app on the device.
        CastOptions castOptions = new CastOptions.Builder().setCastMediaOptions(mediaOptions)
                .setStopReceiverApplicationWhenEndingSession(true).setReceiverApplicationId(APP_ID).build();
        return castOptions;
    }
}
