/*
 * Lists the states of the local media player as MediaManager reports them; the constants carry no
 * data of their own.
 */
package com.lanmetra.util;

/**
 * The state of the local media player, as MediaManager reports it. The usual path is Idle,
 * Preparing, Prepared, then Started and Paused in turn, and Completed at the end of the media.
 */
public enum PlayerState {
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Completed
}
