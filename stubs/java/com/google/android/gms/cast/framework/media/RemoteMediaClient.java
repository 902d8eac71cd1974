/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.RemoteMediaClient.
 *
 * The simulated receiver: one per receiver device (CastContext keeps it across sessions). Commands
 * are sent like messages: they return at once and the receiver carries them out on the next
 * main-looper turn. It plays the media with its own player (the ExoPlayer stand-in, which loads the
 * content URL and runs the clock), and keeps the loaded media, player state, idle reason and
 * position. Callbacks: onSendingRemoteMediaRequest() before each request, onMetadataUpdated() when
 * new media is loaded, onStatusUpdated() on each status change.
 */
package com.google.android.gms.cast.framework.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    /** Receiver events; every method does nothing unless overridden. */
    public static abstract class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final SimpleExoPlayer player;
    private MediaInfo mediaInfo;
    private int idleReason = IDLE_REASON_NONE;

    public RemoteMediaClient(Context context) {
        player = new SimpleExoPlayer(context);
        player.addListener(new SimpleExoPlayer.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == SimpleExoPlayer.STATE_ENDED)
                    idleReason = IDLE_REASON_FINISHED;
                notifyStatus();
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onSeekProcessed() {
                notifyStatus();
            }

            @Override
            public void onPlayerError(Exception error) {
                idleReason = IDLE_REASON_ERROR;
            }
        });
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Returns nothing here; the Cast framework's load gives a PendingResult for the request, and
     * so do its play, pause, seek and stop.
     */
    public void load(final MediaInfo mediaInfo, final MediaLoadOptions options) {
        send(new Runnable() {
            @Override
            public void run() {
                if (player.getPlaybackState() != SimpleExoPlayer.STATE_IDLE) {
                    idleReason = IDLE_REASON_INTERRUPTED;
                    player.stop();
                }
                RemoteMediaClient.this.mediaInfo = mediaInfo;
                idleReason = IDLE_REASON_NONE;
                player.prepare(Uri.parse(mediaInfo.getContentId()));
                if (options.getPlayPosition() > 0)
                    player.seekTo(options.getPlayPosition());
                player.setPlayWhenReady(options.getAutoplay());
                for (Callback callback : callbacks)
                    callback.onMetadataUpdated();
                notifyStatus();
            }
        });
    }

    public void play() {
        send(new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null)
                    player.setPlayWhenReady(true);
            }
        });
    }

    public void pause() {
        send(new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null)
                    player.setPlayWhenReady(false);
            }
        });
    }

    public void seek(final long position) {
        send(new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null)
                    player.seekTo(position);
            }
        });
    }

    /** Stops the media: the receiver goes idle (canceled) and keeps the media info. */
    public void stop() {
        send(new Runnable() {
            @Override
            public void run() {
                if (mediaInfo == null || player.getPlaybackState() == SimpleExoPlayer.STATE_IDLE)
                    return;
                idleReason = IDLE_REASON_CANCELED;
                player.stop();
            }
        });
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        if (mediaInfo == null)
            return PLAYER_STATE_UNKNOWN;
        switch (player.getPlaybackState()) {
            case SimpleExoPlayer.STATE_BUFFERING:
                return PLAYER_STATE_BUFFERING;
            case SimpleExoPlayer.STATE_READY:
                return player.getPlayWhenReady() ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED;
            default:
                return PLAYER_STATE_IDLE;
        }
    }

    public int getIdleReason() {
        return getPlayerState() == PLAYER_STATE_IDLE ? idleReason : IDLE_REASON_NONE;
    }

    public long getApproximateStreamPosition() {
        return mediaInfo == null ? 0 : player.getCurrentPosition();
    }

    /** The duration in ms, -1 while unknown. */
    public long getStreamDuration() {
        long duration = player.getDuration();
        return mediaInfo == null || duration == SimpleExoPlayer.TIME_UNSET ? -1 : duration;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public boolean isPaused() {
        return getPlayerState() == PLAYER_STATE_PAUSED;
    }

    /** True while media is playing, paused or buffering. */
    public boolean isPlaying() {
        // The Cast framework's isPlaying is true only in the playing state; here paused and
        // buffering count too, so callers using it to tell playing from paused always see true for
        // both.
        int state = getPlayerState();
        return state == PLAYER_STATE_PLAYING || state == PLAYER_STATE_PAUSED || state == PLAYER_STATE_BUFFERING;
    }

    private void send(Runnable request) {
        for (Callback callback : callbacks)
            callback.onSendingRemoteMediaRequest();
        handler.post(request);
    }

    private void notifyStatus() {
        for (Callback callback : callbacks)
            callback.onStatusUpdated();
    }
}
