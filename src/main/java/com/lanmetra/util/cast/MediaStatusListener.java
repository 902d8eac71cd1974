/*
 * Adapts Cast session and remote media client callbacks to a PlaybackListener. Session start and a
 * resume from suspension turn tracking on, suspension and end turn it off, and
 * onSessionStartFailed offers retry or cancel when the playback listener is active.
 * onStatusUpdated compares each player state with lastState so the playback listener learns
 * whether it changed. Without a playback listener the class acts as a base whose unused callbacks
 * do nothing.
 */
package com.lanmetra.util.cast;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.awakeningyouth.R;

public class MediaStatusListener extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession> {
    private PlaybackListener playbackListener = null;
    /**
     * Last player state seen, so onStatusUpdated() can tell a real change from a repeated status
     * update. It starts at 0, which is what getPlayerState returns when there is no client.
     */
    private int lastState = 0;

    /**
     * Used when only session callbacks matter; every playbackListener call is then skipped.
     */
    public MediaStatusListener() {
    }

    public MediaStatusListener(PlaybackListener pl) {
        playbackListener = pl;
    }

    @Override
    public void onMetadataUpdated() {
    }

    @Override
    public void onSessionStarting(CastSession s) {
    }

    @Override
    public void onSessionStartFailed(CastSession s, int errorCode) {
        // notify the user if they are actively trying to cast something
        if (playbackListener != null && playbackListener.isActive()) {
            // do nothing without a current activity
            if (TheChurchApp.getCurrentActivity() == null)
                return;

            // Only the listed codes show the dialog, among them 2100, which CastUtil sends when
            // media can't be played; others are ignored.
            switch (errorCode) {
                case 7:
                case 8:
                case 13:
                case 15:
                case 2001:
                case 2003:
                case 2006:
                case 2007:
                case 2100:
                    new AlertDialog.Builder(TheChurchApp.getCurrentActivity())
                            .setMessage(R.string.error_something_went_wrong)
                            .setPositiveButton(R.string.error_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Checked again on click, since the listener may have gone
                                    // inactive while the dialog was open.
                                    if (playbackListener.isActive())
                                        playbackListener.onRetryRequested();
                                }
                            })
                            .setNegativeButton(R.string.cast_tracks_chooser_dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (playbackListener.isActive())
                                        playbackListener.onCancelRequested();
                                }
                            })
                            .create().show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Attaches this listener to the current remote media client and turns tracking on.
     * onSessionEnding detaches it again.
     */
    @Override
    public void onSessionStarted(CastSession s, String sessionId) {
        CastUtil.getRemoteMediaClient().registerCallback(this);

        // Tracking is turned on for every new session, whether or not an earlier one was
        // suspended.
        if (playbackListener != null)
            playbackListener.setTrackingActive(true);
    }

    @Override
    public void onSessionResumed(CastSession s, boolean wasSuspended) {
        // A resume that wasn't from suspension leaves tracking as it was.
        if (playbackListener != null && wasSuspended)
            playbackListener.setTrackingActive(true);
    }

    @Override
    public void onSessionResumeFailed(CastSession s, int errorCode) {
    }

    @Override
    public void onSessionEnding(CastSession s) {
        // Detaches before the client goes away; onSessionStarted attaches it to the next session's
        // client.
        if (CastUtil.getRemoteMediaClient() != null)
            CastUtil.getRemoteMediaClient().unregisterCallback(this);
    }

    @Override
    public void onSessionResuming(CastSession s, String sessionId) {

    }

    @Override
    public void onSessionEnded(CastSession s, int error) {
        // End and suspension both stop tracking; for CastPlaybackTracker that reports a pause if
        // it was casting.
        if (playbackListener != null)
            playbackListener.setTrackingActive(false);
    }

    @Override
    public void onQueueStatusUpdated() {
    }

    @Override
    public void onPreloadStatusUpdated() {
    }

    @Override
    public void onSendingRemoteMediaRequest() {
    }

    @Override
    public void onSessionSuspended(CastSession s, int reason) {
        if (playbackListener != null)
            playbackListener.setTrackingActive(false);
    }

    @Override
    public void onStatusUpdated() {
        if (CastUtil.getCastContext() == null)
            return;

        // No status is processed while no media is loaded, so lastState keeps its last value
        // across such gaps.
        if (CastUtil.getCurrentMediaInfo() == null)
            return;

        int newState = CastUtil.getPlayerState();
        // Example: updates of playing, playing, paused give isStateChange true, false, true; the
        // first playing counts as a change because lastState starts at 0.
        boolean isStateChange = (lastState != newState);
        lastState = newState;

        if (playbackListener != null)
            playbackListener.onRemoteStatusChanged(lastState, isStateChange);
    }

    @Override
    public void onAdBreakStatusUpdated() {
    }

}
