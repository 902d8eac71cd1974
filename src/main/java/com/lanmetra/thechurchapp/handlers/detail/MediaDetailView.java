/*
 * Builds and drives the media-detail screen from a MediaDetailHandler. createView inflates the
 * layout and must run first, because bind does nothing until rootView is set; bind then fills the
 * layout from the handler's fields. onClick turns taps on Play, Download, Share and the item rows
 * into handler and player calls. bind empties the subtitle and item containers before filling
 * them, so it can run again after the handler changes without duplicating rows. Play goes to the
 * Cast receiver while a session is up and otherwise to the local player through MediaManager.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.ButtonItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.Downloader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.widgets.detail.BaseDetailView;

import java.net.URL;
import java.util.List;

/**
 * Builds the media screen: artwork, title, the subtitle lines (the subtitle, then the date and
 * the extra subtitles), Play, Download and Share, the description and the item-group rows.
 */
public class MediaDetailView extends BaseDetailView implements View.OnClickListener {

    protected Context context;
    public MediaDetailHandler handler;

    public MediaDetailView(MediaDetailHandler handler, Context context) {
        super(context);
        this.handler = handler;
        this.context = context;
    }

    @Override
    public View createView() {
        rootView = ViewUtils.inflate(R.layout.media_detail, null, context);
        return rootView;
    }

    @Override
    public void bind() {
        if (handler == null || rootView == null) return;

        bindArtwork();
        ViewUtils.setText(rootView, R.id.media_detail_title, handler.title, true);

        ViewGroup lines = rootView.findViewById(R.id.media_detail_subtitles);
        lines.removeAllViews();
        addLine(lines, handler.subtitle);
        // getExtraSubtitle gives the date first, then the extra subtitles, then null
        String line;
        for (int i = 0; (line = handler.getExtraSubtitle(i)) != null; i++) {
            addLine(lines, line);
        }

        ViewUtils.setText(rootView, R.id.media_detail_description, handler.description, true);

        // The video may still be resolving; Play decides when it is pressed.
        View play = rootView.findViewById(R.id.media_detail_play);
        ViewUtils.setVisible(play, handler.hasAudio() || handler.hasVideo() || handler.unresolvedVideoUrl != null);
        play.setOnClickListener(this);

        View download = rootView.findViewById(R.id.media_detail_download);
        ViewUtils.setVisible(download, handler.hasAudio());
        download.setOnClickListener(this);
        // Only audio can be downloaded, so the library lookup, which also builds the playlist, is
        // skipped for other items.
        if (handler.hasAudio()) bindDownloadState();

        View share = rootView.findViewById(R.id.media_detail_share);
        ViewUtils.setVisible(share, handler.hasActionSheetData());
        share.setOnClickListener(this);

        ViewGroup itemsContainer = rootView.findViewById(R.id.itemsContainer);
        itemsContainer.removeAllViews();
        // Groups 0 and 1 are added in that order; a group for which getButtons returns null adds
        // no rows.
        addItemGroup(itemsContainer, 0);
        addItemGroup(itemsContainer, 1);
    }

    private void bindArtwork() {
        final ImageView artwork = rootView.findViewById(R.id.media_detail_artwork);
        // Requests an image sized for the full screen width; with no URL the artwork view is
        // removed from the layout instead of being left empty.
        URL url = handler.getImageUrl(true, DeviceUtils.getScreenWidth());
        if (url == null) {
            artwork.setVisibility(View.GONE);
            return;
        }
        // The listener hides the view when the image is missing and shows it whenever
        // onImageLoaded is called.
        Downloader.loadImage(artwork, url.toString(), true, true, new Downloader.DownloadListener() {
            @Override
            public void onImageMissing(ImageView view) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoaded(ImageView view, boolean success) {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addLine(ViewGroup lines, String text) {
        // Null or empty text adds nothing, so an absent subtitle leaves no blank line.
        if (!StringUtils.isNotEmpty(text)) return;
        TextView line = (TextView) ViewUtils.inflate(R.layout.media_detail_line, lines, context);
        line.setText(text);
        lines.addView(line);
    }

    /**
     * Each row shows the item's name and subtitle. Only a row whose item has a navigation handler
     * gets the item as its tag and this view as its click listener, and onClick reads that tag
     * back.
     */
    private void addItemGroup(ViewGroup itemsContainer, int group) {
        List<ButtonItem> items = handler.getButtons(group);
        if (items == null) return;

        for (ButtonItem item : items) {
            View row = ViewUtils.inflate(R.layout.detail_item, itemsContainer, context);
            ViewUtils.setText(row, R.id.title, item.getName(), false);
            ViewUtils.setText(row, R.id.subtitle, item.subtitle, true);
            if (item.getNavigationHandler() != null) {
                row.setTag(item);
                row.setClickable(true);
                row.setOnClickListener(this);
            }
            itemsContainer.addView(row);
        }
    }

    /**
     * Once in the downloads, the Download button says so and stays disabled.
     */
    private void bindDownloadState() {
        Button download = rootView.findViewById(R.id.media_detail_download);
        // initializePlaylist runs first so that getPlaylistItem has an item to look up in the
        // library.
        handler.initializePlaylist();
        boolean inLibrary = PlaylistLibrary.findItem(handler.getPlaylistItem()) != null;
        download.setText(inLibrary ? R.string.media_detail_downloaded : R.string.media_detail_download);
        download.setEnabled(!inLibrary);
    }

    /**
     * Sends the item to the Cast receiver, as video (metadata type 1) or audio (3), with the
     * detail's cast subtitle and images and a new play's tracking data.
     */
    private void castPlaylistItem(PlaylistItem item, boolean video) {
        // Every cast starts a fresh PlayTrackingData, replacing whatever the item carried before.
        item.playTrackingData = new PlayTrackingData(item);
        MediaMetadata metadata = CastUtil.buildMetadata(video ? 1 : 3, item.getActiveMediaItemSapId(), handler.title,
                handler.getCastSubtitle(), handler.media, handler.castImages, item.playTrackingData, handler.sharingData);
        // Resumes from lastPlayedPosition, clamped at 0, so a stored position of -1 starts from
        // the beginning.
        CastUtil.castMedia(item.getActiveMediaItemUrlString(), metadata, true, Math.max(item.lastPlayedPosition, 0));
    }

    @Override
    public void onClick(View view) {
        if (handler == null) return;

        switch (view.getId()) {
            case R.id.media_detail_play:
                // a one-item playlist, played as video when there is a playable video
                handler.initializePlaylist();
                MediaManager manager = MediaManager.getInstance();
                manager.playingFromDownloads = false;
                // videoMode follows hasVideo at the moment Play is pressed, so a video URL that
                // resolved after bind is picked up.
                manager.videoMode = handler.hasVideo();
                // while a Cast session is up (or starting) the receiver plays it instead
                if (CastUtil.refreshSessionState()) {
                    castPlaylistItem(handler.getPlaylistItem(), manager.videoMode);
                    // The break skips the local player, so the item is not also played on the
                    // device.
                    break;
                }
                manager.setPlaylistItem(handler.getPlaylistItem(), handler.sharingData);
                manager.launchPlayer(context);
                break;
            case R.id.media_detail_download:
                handler.initializePlaylist();
                PlaylistLibrary.addItem(handler.getPlaylistItem(), handler.sharingData);
                // Rebinds at once so the button reflects the new library lookup.
                bindDownloadState();
                break;
            case R.id.media_detail_share:
                // Wraps the share intent in the system chooser, with no chooser title.
                context.startActivity(Intent.createChooser(handler.sharingData.createShareIntent(), null));
                break;
            case R.id.detailItem:
                // Only rows that have a navigation handler carry a tag, and both null checks cover
                // any other tap with this id.
                ButtonItem item = (ButtonItem) view.getTag();
                NavigationHandler target = (item != null) ? item.getNavigationHandler() : null;
                if (target != null) target.navigate(context);
                break;
        }
    }
}
