/*
 * Shows the shared MediaManager player's video inside an aspect-ratio frame, with a subtitle
 * overlay. refreshState reads the manager's flags and decides whether to attach or detach the
 * manager's player. setPlayer then moves the surface view, the subtitle output and the video-size
 * listener from the old player to the new one. The inner listener passes cues to the subtitle
 * view, resizes the frame to the video's shape, and tells the manager when the first frame has
 * been drawn. In edit mode only the layout is inflated, so the binding, listener and child view
 * fields stay null.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;

import java.util.List;

public class MediaVideoFrame extends FrameLayout {
    /**
     * NONE is the starting value, and refreshState also sets it when a newly attached player is
     * neither paused nor started.
     */
    public enum AttachState {
        NONE,
        ATTACHED,
        DETACHED,
    }

    /**
     * One instance serves as both the text output and the video listener, so setPlayer can
     * unregister exactly what it registered.
     */
    private final class PlayerListener implements TextRenderer.Output, SimpleExoPlayer.VideoListener {

        @Override
        public void onCues(List<Cue> cues) {
            if (subtitleView != null) {
                subtitleView.setCues(cues);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (aspectRatioFrame != null) {
                // The ratio is the displayed width over the height: 1920 wide, 1080 high and a
                // pixel ratio of 1.0 give about 1.78. A zero height falls back to 1 rather than
                // dividing by zero.
                float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
                aspectRatioFrame.setAspectRatio(aspectRatio);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            MediaManager.getInstance().setVideoReady(true);
        }
    }

    /**
     * Records the last attach decision so refreshState can tell whether the attachment changed.
     */
    private AttachState attachState = AttachState.NONE;
    private ViewDataBinding binding;
    private AspectRatioFrameLayout aspectRatioFrame;
    private SurfaceView surfaceView;
    private SubtitleView subtitleView;

    /**
     * Null while detached; when attached it is the same instance that MediaManager.getPlayer()
     * returned.
     */
    private SimpleExoPlayer player;
    private PlayerListener playerListener;

    public MediaVideoFrame(Context context) {
        super(context);
        init();
    }

    public MediaVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // In the layout editor the view inflates without data binding and never touches the
        // manager.
        if (isInEditMode()) {
            ViewUtils.inflate(R.layout.media_video_frame, this, getContext());
        } else {
            binding = DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.media_video_frame, this, true);
            // Binds the manager singleton into the layout so its expressions can read the
            // manager's state.
            binding.setVariable(7, MediaManager.getInstance());
            ViewUtils.applyMargins(binding, R.dimen.sdw_margin_percent_default);

            // The listener must exist before any setPlayer call registers it.
            playerListener = new PlayerListener();
            aspectRatioFrame = findViewById(R.id.exo_content_frame);
            surfaceView = findViewById(R.id.surface_view);
            subtitleView = findViewById(R.id.exo_subtitles);
            if (subtitleView != null) {
                subtitleView.setUserDefaultStyle();
                subtitleView.setUserDefaultTextSize();
            }
        }
    }

    private SimpleExoPlayer getPlayer() {
        return player;
    }

    public void refreshState() {
        // Subtitle visibility is updated first, on every call, whether or not the player screen is
        // paused.
        ViewUtils.setVisible(subtitleView, MediaManager.getInstance().shouldShowSubtitles());

        if (!MediaManager.getInstance().playerScreenPaused) {
            // Attach the player only while the manager is in video mode with a current video item
            boolean isPlayingVideo = (MediaManager.getInstance().videoMode && MediaManager.getInstance().getCurrentItem() != null && MediaManager.getInstance().isVideoItem());
            AttachState oldAttachState = attachState;
            attachState = isPlayingVideo ? AttachState.ATTACHED : AttachState.DETACHED;
            // The comparison is by reference, so if the manager's player instance changes, the new
            // one is bound even while already attached.
            if (attachState == AttachState.ATTACHED && getPlayer() != MediaManager.getInstance().getPlayer()) {
                setPlayer(MediaManager.getInstance().getPlayer());
            } else if (attachState == AttachState.DETACHED && getPlayer() != null) {
                setPlayer(null);
            }

            // Nothing changed
            if (oldAttachState == attachState) return;
            // The player state is only checked on a transition. Setting NONE means the next
            // refresh again sees a change to ATTACHED and repeats this check until the player is
            // paused or started. The player itself stays bound.
            PlayerState state = MediaManager.getInstance().getPlayerState();
            if (attachState == AttachState.ATTACHED && state != PlayerState.Paused && state != PlayerState.Started) {
                // Newly attached while neither paused nor started
                attachState = AttachState.NONE;
            }
        } else {
            // The player screen is paused, so the video is detached
            attachState = AttachState.DETACHED;
            // Only an already bound player needs to be detached.
            if (getPlayer() != null) {
                setPlayer(null);
            }
        }

    }

    /**
     * Passing the current player does nothing, so listeners are never registered twice; passing
     * null just detaches.
     */
    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) return;
        // The outgoing player loses the surface and both listener roles before the field is
        // replaced. The new one gets them, in the reverse order.
        if (this.player != null) {
            this.player.removeTextOutput(playerListener);
            this.player.removeVideoListener(playerListener);
            this.player.clearVideoSurfaceView(surfaceView);
        }

        this.player = player;

        if (player != null) {
            player.setVideoSurfaceView(surfaceView);
            player.addVideoListener(playerListener);
            player.addTextOutput(playerListener);
        }
    }

}
