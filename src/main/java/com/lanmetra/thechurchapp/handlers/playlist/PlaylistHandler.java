/*
 * Opens either the player or the downloads screen for a playlist. navigate first hands the
 * playlist's first item to MediaManager when it differs from the current item, then navigates as
 * usual. getFragment picks PlaylistPlayerFragment only when media is loaded and showDownloads is
 * off. showDownloads is written after the base class's parcel data and read back in that same
 * position.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.os.Parcel;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.thechurchapp.media.NowPlayingDownloadsFragment;
import com.lanmetra.thechurchapp.media.PlaylistPlayerFragment;
import com.lanmetra.util.SharingData;

import java.util.ArrayList;

/**
 * The "Now Playing" screen (handler names "audio" and "video"): the player for the playlist,
 * or the downloads when nothing is loaded or showDownloads is set.
 */
public class PlaylistHandler extends NavigationHandler {
    public ArrayList<PlaylistItem> playlist = null;
    public boolean requestsVideo = false;
    public SharingData sharingData = null;
    /** Show the downloaded items instead of the player. */
    public boolean showDownloads = false;

    public PlaylistHandler() {
    }

    /**
     * A playlist other than the one loaded is played first, so the player shows it.
     */
    @Override
    public void navigate(Context context, int option, int target) {
        MediaManager manager = MediaManager.getInstance();
        // Only the first item is compared and loaded; a null or empty playlist, or one whose first
        // item matches the current one, leaves the player untouched.
        if (!showDownloads && playlist != null && playlist.size() > 0 && !playlist.get(0).matches(manager.getCurrentItem())) {
            manager.playingFromDownloads = false;
            // The video mode and the source flag are set before setPlaylistItem runs.
            manager.videoMode = requestsVideo;
            manager.setPlaylistItem(playlist.get(0), sharingData);
        }
        super.navigate(context, option, target);
    }

    @Override
    public HandlerFragment getFragment() {
        if (showDownloads || !MediaManager.getInstance().hasLoadedMedia()) {
            return new NowPlayingDownloadsFragment(this);
        }
        return new PlaylistPlayerFragment(this);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        showDownloads = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Stored as an int, 1 for true, because this parcel code writes no boolean.
        out.writeInt(showDownloads ? 1 : 0);
    }
}
