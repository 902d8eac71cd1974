/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.RemoteMediaClient,
 * with the member names of the app's obfuscated Play services build:
 *   a(MediaInfo, MediaLoadOptions) load, c() play, b() pause, a(long) seek,
 *   i() getMediaInfo, j() getPlayerState, k() getIdleReason, f() getApproximateStreamPosition,
 *   g() getStreamDuration, s() hasMediaSession, n() isPaused, m() media loaded,
 *   a/b(Callback) register/unregisterCallback.
 *
 * The simulated receiver: one per receiver device (CastContext keeps it across sessions). Commands
 * are sent like messages: they return at once and the receiver carries them out on the next
 * main-looper turn. It plays the media with its own player (the ExoPlayer stand-in, which loads the
 * content URL and runs the clock), and keeps the loaded media, player state, idle reason and
 * position. Callbacks: e() before each request, b() when new media is loaded, a() on each status
 * change.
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
        /** onStatusUpdated */
        public void a() {
        }

        /** onMetadataUpdated */
        public void b() {
        }

        /** onQueueStatusUpdated */
        public void c() {
        }

        /** onPreloadStatusUpdated */
        public void d() {
        }

        /** onSendingRemoteMediaRequest */
        public void e() {
        }

        /** onAdBreakStatusUpdated */
        public void f() {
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

    public void a(Callback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void b(Callback callback) {
        callbacks.remove(callback);
    }

    public void a(final MediaInfo mediaInfo, final MediaLoadOptions options) {
        send(new Runnable() {
            @Override
            public void run() {
                if (player.getPlaybackState() != SimpleExoPlayer.STATE_IDLE) {
                    idleReason = IDLE_REASON_INTERRUPTED;
                    player.stop();
                }
                RemoteMediaClient.this.mediaInfo = mediaInfo;
                idleReason = IDLE_REASON_NONE;
                player.prepare(Uri.parse(mediaInfo.a()));
                if (options.getPlayPosition() > 0)
                    player.seekTo(options.getPlayPosition());
                player.setPlayWhenReady(options.getAutoplay());
                for (Callback callback : callbacks)
                    callback.b();
                notifyStatus();
            }
        });
    }

    public void c() {
        send(new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null)
                    player.setPlayWhenReady(true);
            }
        });
    }

    public void b() {
        send(new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null)
                    player.setPlayWhenReady(false);
            }
        });
    }

    public void a(final long position) {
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

    public MediaInfo i() {
        return mediaInfo;
    }

    public int j() {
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

    public int k() {
        return j() == PLAYER_STATE_IDLE ? idleReason : IDLE_REASON_NONE;
    }

    public long f() {
        return mediaInfo == null ? 0 : player.getCurrentPosition();
    }

    /** The duration in ms, -1 while unknown. */
    public long g() {
        long duration = player.getDuration();
        return mediaInfo == null || duration == SimpleExoPlayer.TIME_UNSET ? -1 : duration;
    }

    public boolean s() {
        return mediaInfo != null;
    }

    public boolean n() {
        return j() == PLAYER_STATE_PAUSED;
    }

    public boolean m() {
        int state = j();
        return state == PLAYER_STATE_PLAYING || state == PLAYER_STATE_PAUSED || state == PLAYER_STATE_BUFFERING;
    }

    private void send(Runnable request) {
        for (Callback callback : callbacks)
            callback.e();
        handler.post(request);
    }

    private void notifyStatus() {
        for (Callback callback : callbacks)
            callback.a();
    }
}
