/*
 * Builds the player screen from the playlist_player layout and redraws every control in refresh()
 * from the MediaManager singleton, which refresh only reads. Input goes the other way: the
 * play/pause button calls play or pause, and the downloads button opens the audio downloads list.
 * A drag on the seek bar is held in the seeking flag until the finger lifts, and then a single
 * seekTo is sent. Apart from that flag, the view keeps no playback state of its own.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.Downloader;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;

import java.net.URL;

/**
 * The player screen: artwork or video, title and subtitle, position bar and times, play/pause,
 * and a way to the downloads. refresh() redraws it from the MediaManager.
 */
public class PlaylistPlayerView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ImageView artwork;
    private MediaVideoFrame videoFrame;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    /** While the user drags the bar, refresh() leaves it alone. */
    private boolean seeking = false;

    public PlaylistPlayerView(Context context) {
        super(context);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // FrameLayout and findViewById finds them below.
        LayoutInflater.from(context).inflate(R.layout.playlist_player, this, true);

        artwork = findViewById(R.id.player_artwork);
        videoFrame = findViewById(R.id.player_video_frame);
        seekBar = findViewById(R.id.player_seekbar);
        playPauseButton = findViewById(R.id.player_play_pause);

        seekBar.setOnSeekBarChangeListener(this);
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.player_downloads).setOnClickListener(this);

        // Runs last, once every view is found and wired, so the screen starts out showing the
        // manager's current state.
        refresh();
    }

    public void refresh() {
        // getInstance creates the manager if none exists, so this works before anything has
        // played.
        MediaManager manager = MediaManager.getInstance();
        PlaylistItem item = manager.getCurrentItem();

        ViewUtils.setText(this, R.id.player_title, item != null ? item.title : null, false);
        ViewUtils.setText(this, R.id.player_subtitle, item != null ? item.getSubtitle() : null, true);

        // The video takes the artwork's place while a video plays
        boolean showVideo = manager.videoMode && manager.isVideoItem();
        ViewUtils.setVisible(videoFrame, showVideo);
        ViewUtils.setVisible(artwork, !showVideo);
        if (!showVideo && item != null) {
            // downloaded artwork first, so it shows offline
            URL artUrl = item.getAlbumArtUrl();
            // The album art source is preferred over the URL. Without either, the artwork is left
            // as it is.
            String url = item.getAlbumArtSource() != null ? item.getAlbumArtSource() : (artUrl != null ? artUrl.toString() : null);
            // Skipped when the view already shows this URL, so repeated refreshes don't restart
            // the load or the fade-in.
            if (url != null && !Downloader.isShowingUrl(artwork, url)) {
                Downloader.loadImage(artwork, url, true, true, null);
            }
        }
        videoFrame.refreshState();

        int duration = manager.getDuration();
        int position = manager.getPosition();
        if (!seeking) {
            // An unknown duration (-1) becomes a bar with maximum 0, and a position reported as 0
            // then fits inside it.
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(Math.max(position, 0));
        }
        // Seeking is only allowed once the length is known and something is loaded and ready.
        seekBar.setEnabled(manager.isActive() && duration > 0);
        ViewUtils.setText(this, R.id.player_position, FormatUtil.formatDurationForNowPlayingDownloads(Math.max(position, 0), true), false);
        // Null while the length is unknown, for example while Preparing.
        ViewUtils.setText(this, R.id.player_duration, duration > 0 ? FormatUtil.formatDurationForNowPlayingDownloads(duration, true) : null, false);

        playPauseButton.setImageResource(manager.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setEnabled(manager.isActive());
    }

    @Override
    public void onClick(View view) {
        MediaManager manager = MediaManager.getInstance();
        switch (view.getId()) {
            case R.id.player_play_pause:
                if (manager.isPlaying()) {
                    manager.pause();
                } else {
                    // On a completed item play() starts again from 0. With no item it does
                    // nothing.
                    manager.play();
                }
                break;
            case R.id.player_downloads:
                PlaylistHandler downloads = new PlaylistHandler();
                downloads.setHandlerName("audio");
                downloads.showDownloads = true;
                downloads.navigate(getContext());
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags update the time label here. Changes made in code come through refresh, which
        // writes the label itself.
        if (fromUser) {
            ViewUtils.setText(this, R.id.player_position, FormatUtil.formatDurationForNowPlayingDownloads(progress, true), false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        // One seek is sent when the drag ends, not one per move. MediaManager ignores it when no
        // item is loaded.
        MediaManager.getInstance().seekTo(seekBar.getProgress());
    }
}
