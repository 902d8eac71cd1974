/*
 * Defines the callbacks through which cast playback status and the error dialog's choices reach
 * the app. It also provides the query that decides whether that dialog may appear at all.
 */
package com.lanmetra.util.cast;

/**
 * Told by MediaStatusListener about the receiver's playback, and asked whether the user is casting
 * actively (only then the error dialog shows, whose buttons call back here).
 */
public interface PlaybackListener {

    /**
     * A status update from the receiver. isStateChange is false when the state repeats the last one.
     */
    void onRemoteStatusChanged(int playerState, boolean isStateChange);

    void onCancelRequested();

    void onRetryRequested();

    boolean isActive();

    /**
     * On when a session starts or resumes after a suspension, off when it ends or is suspended.
     */
    void setTrackingActive(boolean trackingActive);
}
