/*
 * Keeps one lazily created ExoPlayer and the PlaylistItem loaded into it, and maps the player's
 * callbacks onto the app's own PlayerState. setPlaylistItem starts a play, play, pause and seekTo
 * drive it, and onPlayerStateChanged feeds the player's states into setState. setState is the one
 * place that fires tracking events, starts or stops the position ticker, saves positions and
 * notifies listeners and observers. The static listener list outlives cleanUp, while release drops
 * the player, the item and the state. The ticker runs through a Handler on the main looper.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.content.Context;
import android.databinding.BaseObservable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.SharingData;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the app's one player and the item it plays. Every change of state or position is sent to
 * property-change observers (the player screen) and to the PlaybackListeners. A play is tracked
 * through the item's PlayTrackingData from the moment it starts.
 */
public class MediaManager extends BaseObservable implements SimpleExoPlayer.EventListener {
    private static final String TAG = "MediaManager";

    /**
     * While playing, the position is reported this often (ms): to the screens, and to the item's
     * PlayTrackingData, which posts it only when a new five-minute segment is reached.
     */
    private static final long POSITION_INTERVAL = 1000;

    public interface PlaybackListener {
        void onBufferedChanged(int percent);

        void onLocalAudioItemDeleted(PlaylistItem item, MediaManager manager);

        void onPlayerStateChanged(PlayerState state);

        void onPositionChanged(PlaylistItem item, int position, int duration);

        /** A seek was asked for; onSeekComplete follows. */
        void onScan(MediaManager manager);

        void onSeekComplete(MediaManager manager);
    }

    private static MediaManager instance = null;
    /**
     * Static, so registrations survive cleanUp and a new instance. Every dispatch loops over a
     * copy, so a listener may add or remove itself inside a callback.
     */
    private static final List<PlaybackListener> listeners = new ArrayList<PlaybackListener>();

    public boolean playerScreenPaused = false;
    public boolean videoMode = false;
    /**
     * Decides whether saved positions and completions are written out through
     * PlaylistLibrary.save.
     */
    public boolean playingFromDownloads = false;

    private SimpleExoPlayer player = null;
    private PlaylistItem currentItem = null;
    private SharingData sharingData = null;
    private PlayerState playerState = PlayerState.Idle;
    private boolean videoReady = false;

    /**
     * The ticker always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reports once, then reschedules itself only while Started. It also ends on the first tick
     * after the state changes, though setState removes it sooner.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            if (playerState == PlayerState.Started) {
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    /**
     * Stops and releases the player; the next getInstance() starts afresh.
     */
    public static synchronized void cleanUp() {
        if (instance != null) {
            // release saves the current position before the player goes away.
            instance.release();
            instance = null;
        }
    }

    public static void addListener(PlaybackListener listener) {
        // A listener already in the list is not added twice, so it gets each event once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    public SimpleExoPlayer getPlayer() {
        if (player == null) {
            // Built on the application context so it outlives activities. This listener is added
            // once per player, because a new player is only made when the field is null, for
            // example after release.
            player = new SimpleExoPlayer(TheChurchApp.getInstance());
            player.addListener(this);
        }
        return player;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public PlaylistItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Whether the current item plays its video rendition.
     */
    public boolean isVideoItem() {
        if (currentItem == null || currentItem.media == null) return false;
        MediaSet.MediaItem active = currentItem.getActiveMediaItem();
        // Compared by identity, so the active item must be the very object getVideoMediaItem
        // returns.
        return active != null && active == currentItem.media.getVideoMediaItem();
    }

    public void setVideoReady(boolean videoReady) {
        this.videoReady = videoReady;
        notifyChange();
    }

    /**
     * Subtitles show over a video once its first frame is drawn.
     */
    public boolean shouldShowSubtitles() {
        return videoMode && videoReady && isVideoItem();
    }

    /**
     * Something is loaded and ready (playing, paused or at its end).
     */
    public boolean isActive() {
        // Unlike hasLoadedMedia, this is false while Preparing.
        return currentItem != null && (playerState == PlayerState.Prepared || playerState == PlayerState.Started
                || playerState == PlayerState.Paused || playerState == PlayerState.Completed);
    }

    /**
     * Something is loading.
     */
    public boolean isPending() {
        return currentItem != null && playerState == PlayerState.Preparing;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Started;
    }

    public boolean hasLoadedMedia() {
        return currentItem != null && playerState != PlayerState.Idle;
    }

    /**
     * Loads the item and plays it from its last played position. Null stops the player.
     */
    public void setPlaylistItem(PlaylistItem item, SharingData sharingData) {
        // Must run before currentItem is replaced: the player still holds the old item, so its
        // position is saved for the old item.
        saveCurrentPosition();
        handler.removeCallbacks(positionUpdate);

        this.currentItem = item;
        this.sharingData = sharingData;
        // Video readiness belongs to the previous item; the new one starts not ready.
        this.videoReady = false;

        String url = (item != null) ? item.getActiveMediaItemUrlString() : null;
        if (url == null) {
            getPlayer().stop();
            setState(PlayerState.Idle);
            // setState returns early when the state is already Idle, so this call still tells
            // observers about the new, empty item.
            notifyChange();
            return;
        }

        // a play starts: tracking follows it from here
        item.playTrackingData = new PlayTrackingData(item);

        getPlayer().prepare(Uri.parse(url));
        // Resumes where the item was left, for example a lastPlayedPosition of 90000 starts at
        // 1:30. At 0 there is no seek, because the end of a play resets the position to 0.
        if (item.lastPlayedPosition > 0) {
            getPlayer().seekTo(item.lastPlayedPosition);
        }
        // With playWhenReady true, the player's READY state maps to Started.
        getPlayer().setPlayWhenReady(true);
        setState(PlayerState.Preparing);
        notifyChange();
    }

    /**
     * Opens the player screen for the current item.
     */
    public void launchPlayer(Context context) {
        // A one-item playlist of the current item. With no item the handler's playlist is left as
        // it was made.
        PlaylistHandler playlistHandler = new PlaylistHandler();
        playlistHandler.setHandlerName(videoMode ? "video" : "audio");
        if (currentItem != null) {
            playlistHandler.playlist = new ArrayList<PlaylistItem>();
            playlistHandler.playlist.add(currentItem);
        }
        playlistHandler.requestsVideo = videoMode;
        playlistHandler.sharingData = sharingData;
        playlistHandler.navigate(context);
    }

    /**
     * The player when something is loaded, the downloads otherwise.
     */
    public void showNowPlaying(Activity activity) {
        if (hasLoadedMedia()) {
            launchPlayer(activity);
            return;
        }
        PlaylistHandler playlistHandler = new PlaylistHandler();
        playlistHandler.setHandlerName("audio");
        playlistHandler.showDownloads = true;
        playlistHandler.navigate(activity);
    }

    public void play() {
        if (currentItem == null) return;
        // At the end the player sits on the last position, so it goes back to 0 first. The move to
        // Started comes later through onPlayerStateChanged, not from here.
        if (playerState == PlayerState.Completed) {
            getPlayer().seekTo(0);
        }
        getPlayer().setPlayWhenReady(true);
    }

    public void pause() {
        // Uses the field, not getPlayer, so pausing never creates a player.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void seekTo(int position) {
        if (currentItem == null) return;
        // Listeners hear onScan before the seek is issued. onSeekProcessed later sends
        // onSeekComplete.
        for (PlaybackListener listener : new ArrayList<PlaybackListener>(listeners)) {
            listener.onScan(this);
        }
        getPlayer().seekTo(position);
    }

    /**
     * Milliseconds; 0 when nothing is loaded.
     */
    public int getPosition() {
        return (player != null && currentItem != null) ? (int) player.getCurrentPosition() : 0;
    }

    /**
     * Milliseconds; -1 while unknown.
     */
    public int getDuration() {
        if (player == null || currentItem == null) return -1;
        long duration = player.getDuration();
        // Both TIME_UNSET and any other negative value come out as -1, which callers treat as
        // unknown.
        return (duration == SimpleExoPlayer.TIME_UNSET || duration < 0) ? -1 : (int) duration;
    }

    /**
     * The library removed the item being played from downloads: playback stops.
     */
    public void onLocalItemDeleted(PlaylistItem item) {
        handler.removeCallbacks(positionUpdate);
        // The item is cleared before the stop, so saveCurrentPosition never stores a position for
        // the deleted item.
        currentItem = null;
        sharingData = null;
        getPlayer().stop();
        // Set right away, so the player's own later IDLE callback finds the state unchanged and
        // does nothing.
        setState(PlayerState.Idle);
        for (PlaybackListener listener : new ArrayList<PlaybackListener>(listeners)) {
            listener.onLocalAudioItemDeleted(item, this);
        }
        notifyChange();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case SimpleExoPlayer.STATE_BUFFERING:
                // Only a start from Idle counts as Preparing. Rebuffering while Started or Paused
                // leaves the state as it is.
                if (playerState == PlayerState.Idle) {
                    setState(PlayerState.Preparing);
                }
                break;
            case SimpleExoPlayer.STATE_READY:
                // A first load passes through Prepared before Started or Paused, so listeners see
                // two changes, for example Preparing, then Prepared, then Started.
                if (playerState == PlayerState.Preparing) {
                    setState(PlayerState.Prepared);
                }
                setState(playWhenReady ? PlayerState.Started : PlayerState.Paused);
                break;
            case SimpleExoPlayer.STATE_ENDED:
                // Records and reports the final position before the reset below. The reset must
                // come after it, since updatePosition itself writes lastPlayedPosition.
                updatePosition();
                // the next play starts from the beginning
                if (currentItem != null) currentItem.lastPlayedPosition = 0;
                // The reset happens before this call, so when setState saves the library for a
                // downloaded item, the position stored is 0.
                setState(PlayerState.Completed);
                break;
            case SimpleExoPlayer.STATE_IDLE:
                setState(PlayerState.Idle);
                break;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The buffered percentage, 0 to 100, or 0 when there is no player.
        int percent = (player != null) ? player.getBufferedPercentage() : 0;
        for (PlaybackListener listener : new ArrayList<PlaybackListener>(listeners)) {
            listener.onBufferedChanged(percent);
        }
        notifyChange();
    }

    @Override
    public void onSeekProcessed() {
        // While paused the ticker is stopped, so this is the only place the new position reaches
        // the screens.
        updatePosition();
        for (PlaybackListener listener : new ArrayList<PlaybackListener>(listeners)) {
            listener.onSeekComplete(this);
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        Log.e(TAG, "playback failed: " + error);
        handler.removeCallbacks(positionUpdate);
        // currentItem is kept, so getCurrentItem still returns it while hasLoadedMedia and
        // isActive turn false.
        setState(PlayerState.Idle);
    }

    private void setState(PlayerState state) {
        // Setting the same state twice does nothing, so no duplicate tracking events or
        // notifications are sent.
        if (state == playerState) return;
        PlayerState oldState = playerState;
        playerState = state;

        PlayTrackingData tracking = (currentItem != null) ? currentItem.playTrackingData : null;
        if (state == PlayerState.Started) {
            if (tracking != null) tracking.trackEvent(PlayTrackingData.EVENT_PLAY, getPosition());
            // Removing the ticker before posting it keeps only one chain of ticks running. The
            // first tick runs at once and then repeats every POSITION_INTERVAL.
            handler.removeCallbacks(positionUpdate);
            handler.post(positionUpdate);
        } else {
            handler.removeCallbacks(positionUpdate);
            // Only Started to Paused records a pause and saves. Leaving Started for Completed or
            // Idle stops the ticker only.
            if (oldState == PlayerState.Started && state == PlayerState.Paused) {
                if (tracking != null) tracking.trackEvent(PlayTrackingData.EVENT_PAUSE, getPosition());
                saveCurrentPosition();
            }
        }
        if (state == PlayerState.Completed && playingFromDownloads) {
            PlaylistLibrary.save();
        }

        for (PlaybackListener listener : new ArrayList<PlaybackListener>(listeners)) {
            listener.onPlayerStateChanged(state);
        }
        notifyChange();
    }

    private void updatePosition() {
        if (currentItem == null || player == null) return;
        int position = getPosition();
        // The position is kept in memory on every tick. It reaches disk only on pause, on a switch
        // of item, on completion or on release.
        currentItem.lastPlayedPosition = position;
        if (currentItem.playTrackingData != null) {
            currentItem.playTrackingData.trackPlayPosition(position);
        }
        for (PlaybackListener listener : new ArrayList<PlaybackListener>(listeners)) {
            // The duration may be -1 here while it is still unknown.
            listener.onPositionChanged(currentItem, position, getDuration());
        }
        notifyChange();
    }

    /**
     * Keeps where the current item got to; downloaded items keep it on disk.
     */
    private void saveCurrentPosition() {
        // Skipped while Idle or Preparing, so the stored resume point is kept instead of being
        // overwritten with the player's position at that time.
        if (currentItem == null || player == null || !isActive()) return;
        currentItem.lastPlayedPosition = getPosition();
        if (playingFromDownloads) {
            PlaylistLibrary.save();
        }
    }

    private void release() {
        handler.removeCallbacks(positionUpdate);
        saveCurrentPosition();
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        // Assigned directly, not through setState, so listeners, observers and tracking hear
        // nothing of this reset.
        playerState = PlayerState.Idle;
    }
}
