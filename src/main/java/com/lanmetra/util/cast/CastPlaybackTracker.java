/*
 * Turns Cast player state changes into play-tracking events for media this install sent. Playing
 * starts a periodic position report; pause, interruption, cancel or loss of tracking report a
 * pause; finishing reports the full duration and forgets the tracking data. The PlayTrackingData
 * comes from the metadata of the media on the receiver and is kept in playData between updates. A
 * Timer thread reads casting and playData while the listener callbacks change them.
 */
package com.lanmetra.util.cast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.api.PlayTrackingData;

import java.util.Timer;
import java.util.TimerTask;

public class CastPlaybackTracker implements PlaybackListener {

    private Timer positionTimer = null;
    private PlayTrackingData playData = null;
    private boolean casting = false;

    private void startPositionTimer() {
        // Cancelling first keeps a single timer alive when play is reported again.
        if (positionTimer != null)
            positionTimer.cancel();
        positionTimer = new Timer();
        // Delay 0 and period 5 * 60 * 1000 = 300000 ms give one report right away, then one every
        // five minutes until cancelled.
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (casting) {
                    // read once: the listener may clear playData meanwhile
                    PlayTrackingData data = playData;
                    if (data == null)
                        return;
                    int playPosition = CastUtil.getPosition();
                    data.trackPlayPosition(playPosition);
                }
            }
        }, 0, 5 * 60 * 1000);
    }

    private void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    @Override
    public void onRemoteStatusChanged(int playerState, boolean isStateChange) {
        // don't send a second tracking event if there was no change in state
        if (!isStateChange)
            return;

        // Media loaded by another sender stops tracking, and its events are not reported.
        casting = CastUtil.isSentFromThisApp();
        if (!casting) {
            stopPositionTimer();
            return;
        }

        // Example: if the receiver now carries play id B while playData holds A, tracking switches
        // to B; a null remote value keeps the old data.
        PlayTrackingData remoteData = CastUtil.getPlayTrackingData();

        // initialize playData
        if (playData == null ||
                (remoteData != null && !playData.playId.equals(remoteData.playId)))
            playData = remoteData;

        if (playData == null)
            return;

        switch(playerState) {
            // playing
            case RemoteMediaClient.PLAYER_STATE_PLAYING:
                startPositionTimer();
                playData.trackEvent("play", CastUtil.getPosition());
                break;
            // idle: track completion, or a pause for the other idle reasons handled here
            case RemoteMediaClient.PLAYER_STATE_IDLE:
                switch (CastUtil.getRemoteMediaClient().getIdleReason()) {
                    case RemoteMediaClient.IDLE_REASON_FINISHED:
                        // Completion is reported as a position equal to the stream duration, or -1
                        // if the duration can't be read.
                        playData.trackPlayPosition(CastUtil.getStreamDuration());
                        playData = null;
                        stopPositionTimer();
                        break;
                    case RemoteMediaClient.IDLE_REASON_CANCELED:
                    case RemoteMediaClient.IDLE_REASON_INTERRUPTED:
                        stopPositionTimer();
                        playData.trackEvent("pause", CastUtil.getPosition());
                        break;
                }
                break;
            // paused
            case RemoteMediaClient.PLAYER_STATE_PAUSED:
                stopPositionTimer();
                playData.trackEvent("pause", CastUtil.getPosition());
                break;
        }
    }

    @Override
    public void onCancelRequested() {
    }

    @Override
    public void onRetryRequested() {
    }

    @Override
    public boolean isActive() {
        // Returns false, so MediaStatusListener skips its error dialog for this tracker.
        return false;
    }

    @Override
    public void setTrackingActive(boolean trackingActive) {
        // track a pause when tracking stops while casting
        if (!trackingActive && casting) {
            if (playData == null)
                return;
            stopPositionTimer();
            playData.trackEvent("pause", CastUtil.getPosition());
        }
    }
}
