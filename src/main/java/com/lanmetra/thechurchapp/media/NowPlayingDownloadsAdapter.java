package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.list.BaseListAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.Downloader;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.presenter.Presenter;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.util.List;

/**
 * Grid of downloaded playlist items with long-press multi-select. selection[i] always refers to
 * PlaylistLibrary.getItems().get(i), so both must have the same order and length.
 */
public class NowPlayingDownloadsAdapter extends BaseListAdapter<PlaylistItem> implements View.OnLongClickListener, View.OnTouchListener {
    private class ActionModeCallback implements ActionMode.Callback {
        private NowPlayingDownloadsAdapter adapter;

        public ActionModeCallback(NowPlayingDownloadsAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.menuitem_delete:
                    adapter.deleteSelected();
                    return true;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.nowplaying_downloads_editmode, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action bar by any route deselects everything.
            adapter.clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem shareItem = menu.findItem(R.id.menuitem_share);
            boolean selectionComplete = false;
            int selectionCount = adapter.getSelectionCount();
            // Sharing is offered only for exactly one selected item that has saved sharing data
            // with content. Otherwise the share item is hidden.
            if (selectionCount == 1) {
                for (int i = 0; i < selection.length; i++) {
                    if (selection[i]) {
                        // Found it!
                        SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(PlaylistLibrary.getItems().get(i)));
                        selectionComplete = (sharingData != null && sharingData.hasContent());
                        if (selectionComplete) {
                            TCAShareActionProvider.setupMenuItem(getContext(), shareItem, sharingData, null);
                        }
                    }
                }
            }
            shareItem.setVisible(selectionComplete);
            // e.g. three selected items give the title "3 Selected".
            mode.setTitle(String.format("%d Selected", selectionCount));
            return true;
        }
    }

    private boolean touching = false;

    /**
     * Passes the parameters to the superclass and initializes the selection array.
     */
    public NowPlayingDownloadsAdapter(Context context, AbsListView listView, View.OnClickListener clickListener, ListDisplayOptions displayOptions, Presenter presenter, List<PlaylistItem> items) {
        super(context, listView, clickListener, displayOptions, presenter, items);
        // Sized to the item list; notifyDataSetChanged() replaces it when the count changes.
        this.selection = new boolean[items.size()];
    }

    /**
     * With startLoad false the image is cleared and shown but nothing is fetched.
     */
    private void loadImage(int targetId, View targetView, String url, Downloader.DownloadListener callback, boolean startLoad) {
        ImageView imageView = targetView.findViewById(targetId);
        if (imageView != null) {
            // Nothing to load if there is no url or the image view already shows it
            if (startLoad && (url == null || Downloader.isShowingUrl(imageView, url))) {
                if (url == null && callback != null) {
                    callback.onImageMissing(imageView);
                }
                return;
            }
            imageView.setImageBitmap(null);
            imageView.setTag(null);
            imageView.setVisibility(View.VISIBLE);
            if (startLoad) {
                Downloader.loadImage(imageView, url, true, true, callback);
            }
        }
    }

    /**
     * Update the dark overlay over an item to indicate selection.
     *
     * @param view the item view to modify
     * @param item the item modified by the view (i.e. retrieved from the adapter)
     */
    private void updateOverlay(View view, PlaylistItem item) {
        // Look up the item in the items array, and get its corresponding selection state
        View overlay = view.findViewById(R.id.grid_item_overlay);
        int pos = PlaylistLibrary.getItems().indexOf(item);
        boolean selected = false;
        // An item no longer in the library (index -1) is drawn unselected.
        if (pos >= 0) selected = selection[pos];

        if (overlay != null) {
            overlay.setBackgroundResource(selected ? R.color.now_playing_downloads_item_background_selected : 0);
        }
    }

    /**
     * Update the album art. A coloured square is shown behind the art until the art has loaded.
     *
     * @param view the item view to modify
     * @param item the item modified by the view (i.e. retrieved from the adapter)
     */
    private void updateAlbumArt(View view, PlaylistItem item, boolean downloading) {
        // Resize the views in this item to the base item width.
        ImageLoader.resize(displayOptions, view, super.getItemWidth(), super.getItemWidth());

        // Ensure both image views display the correct art
        // Use the album art URL if it is valid, otherwise the item's album art source
        String url = NetUtil.resolveUrl(item.getAlbumArtUrl(), null);
        if (!Downloader.isValidUrl(url)) {
            url = item.getAlbumArtSource();
        }

        // Show the background square until the album art has loaded, then hide it
        loadImage(R.id.item_albumart_background, view, url, visibleImageCallback(), true);
        // The foreground art is not fetched while the item is still downloading.
        loadImage(R.id.item_albumart, view, url, hiddenImageCallback(), !downloading);

        View blackSquare = view.findViewById(R.id.item_albumart_background);
        if (blackSquare != null) {
            blackSquare.setBackgroundColor(ColorUtil.parseColor(ApplicationInstance.getThemePalette().block));
        }
        ViewUtils.setVisible(view.findViewById(R.id.item_newitem_indicator), item.isNew());
    }

    /**
     * Shows the "is playing" indicator if the item is currently playing.
     */
    private void updatePlayingIndicator(View view, PlaylistItem item) {
        boolean visible = item != null && item.matches(MediaManager.getInstance().getCurrentItem());
        view.findViewById(R.id.item_playing_indicator).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the progress bars over the top of a grid item. The first one shows listen state.
     * The second only shows during downloading, and tracks the download progress of the item.
     */
    private void updateProgress(View view, PlaylistItem item, boolean downloading) {
        ProgressBar listenState = view.findViewById(R.id.item_listen_progress);
        ProgressBar downloadState = view.findViewById(R.id.item_loaded_progress);

        // During downloads, we set the second progress bar to display the download
        // progress. This displays in the same place as the standard progress
        // bar, which is why they're layered.
        ViewUtils.setVisible(listenState, item.lastPlayedPosition > 0);
        ViewUtils.setVisible(downloadState, downloading);

        // Duration in seconds, turned into milliseconds
        int activeItemDuration = item.getActiveMediaItem() != null ? (int) (item.getActiveMediaItem().duration * 1000.0) : 0;

        // Clamped at 0 so negative values never reach the progress bar.
        listenState.setMax(Math.max(activeItemDuration, 0));
        listenState.setProgress(Math.max(item.lastPlayedPosition, 0));

        downloadState.setMax((int) item.downloadTotalBytes);
        downloadState.setProgress((int) item.downloadBytesComplete);
    }

    private void bindText(View view, PlaylistItem item, boolean downloading) {
        ViewUtils.setText(view, R.id.item_title, item.title, false);
        String subtitle;
        String duration;
        int textColour;
        if (downloading) {
            // Show a string like "2.2/11.4 MB"
            subtitle = item.downloadTotalBytes > 0 ? String.format("%.1f/%.1f MB", item.downloadBytesComplete / (1024.0f * 1024.0f), item.downloadTotalBytes / (1024.0f * 1024.0f)) : null;

            // A positive time remaining means in progress. Otherwise the failure text shows only
            // for DOWNLOAD_FAILED, and any other state shows no duration.
            if (item.downloadTimeRemaining > 0) {
                // Download in progress
                duration = String.format("%s remaining", FormatUtil.formatDurationForNowPlayingDownloads((int) item.downloadTimeRemaining, true));
            } else {
                // Download failed
                duration = (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED) ? getContext().getResources().getString(R.string.download_failed) : null;
            }
            textColour = R.color.now_playing_downloads_item_alt;
        } else {
            int position = (int) (1000.0 * (item.getActiveMediaItem() != null ? item.getActiveMediaItem().duration : 0));
            subtitle = item.getSubtitle();
            duration = position > 0 ? FormatUtil.formatDurationForNowPlayingDownloads(position, true) : null;
            textColour = R.color.now_playing_downloads_item_title;
        }
        ViewUtils.setText(view, R.id.item_subtitle, subtitle, true);
        ViewUtils.setText(view, R.id.item_duration, duration, true);

        // This is required here because we are reusing views in the list. The title colour indicates
        // whether an item is downloading or not, so it has to be reset for every bound item.
        TextView title = view.findViewById(R.id.item_title);
        title.setTextColor(ContextCompat.getColor(TheChurchApp.getInstance(), textColour));
    }

    private Downloader.DownloadListener hiddenImageCallback() {
        return new Downloader.DownloadListener() {

            @Override
            public void onImageMissing(ImageView target) {
                if (target != null) {
                    target.setImageBitmap(null);
                    target.setTag(null);
                    target.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onImageLoaded(ImageView target, boolean success) {
                // do nothing
            }
        };
    }

    private Downloader.DownloadListener visibleImageCallback() {
        return new Downloader.DownloadListener() {

            @Override
            public void onImageMissing(ImageView target) {
                if (target != null) {
                    ImageLoader.setVisibility((View) target.getParent(), View.VISIBLE);
                    target.setBackgroundColor(ColorUtil.parseColor(ApplicationInstance.getThemePalette().block));
                    target.setImageBitmap(null);
                    target.setTag(null);
                }
            }

            @Override
            public void onImageLoaded(ImageView target, boolean success) {
                if (target != null) {
                    ImageLoader.setVisibility((View) target.getParent(), View.GONE);
                    target.setBackgroundResource(0);
                }
            }
        };
    }

    @Override
    protected View newView(int position) {
        View retView = super.newView(position);

        // Resize the album art views to match the base item width
        resizeChild(retView, R.id.item_albumart, super.getItemWidth(), super.getItemWidth());
        resizeChild(retView, R.id.item_albumart_background, super.getItemWidth(), super.getItemWidth());

        // And the view behind the album art gets the theme's block colour so it appears blank until the
        // picture loads.
        View v = retView.findViewById(R.id.item_albumart_background);
        if (v != null) {
            v.setBackgroundColor(ColorUtil.parseColor(ApplicationInstance.getThemePalette().block));
        }

        return retView;
    }

    @Override
    protected void bindView(int position, View view, PlaylistItem item) {
        // Assign view tags
        view.findViewById(R.id.grid_item_overlay).setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
        view.setTag(item);

        // Bind data
        if (item != null) {
            // Every state except DOWNLOAD_COMPLETE, including failed ones, is drawn as
            // downloading.
            boolean downloading = (item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE);

            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);
            updateAlbumArt(view, item, downloading);
            updateProgress(view, item, downloading);
            bindText(view, item, downloading);
            updateOverlay(view, item);
            updatePlayingIndicator(view, item);
        } else {
            view.setOnLongClickListener(null);
            view.setOnTouchListener(null);
        }
    }

    @Override
    protected int getItemWidth() {
        // We add in the margin from each side, which is not accounted for in the base width
        return super.getItemWidth() + 2 * getDimension(R.dimen.nowplaying_downloads_item_content_margin);
    }

    @Override
    protected int getItemHeight() {
        // Add in the fixed space below the album art, instead of having a fixed height
        return getItemWidth() + getDimension(R.dimen.nowplaying_downloads_item_fixed_height);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.now_playing_downloads_item;
    }

    /**
     * Deletes every selected item and shows a toast naming one item or the count. Nothing is shown
     * when nothing was selected.
     */
    public void deleteSelected() {
        // First, flag 'em all for deletion
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        int numToDelete = 0;
        PlaylistItem lastItem = null;
        // Every item is flagged before one purge runs. Purging inside the loop would shift the
        // indices that selection[i] relies on.
        for (int i = 0; i < items.size(); i++) {
            if (selection[i]) {
                lastItem = items.get(i);
                ++numToDelete;
                lastItem.downloadState = PlaylistItem.DownloadState.DELETED;
            }
        }

        // Now delete all of those
        PlaylistLibrary.purgeDeletedItems();

        // Popup some text
        String message = null;
        Resources res = getContext().getResources();
        // lastItem is non-null here because one selected entry was found.
        if (numToDelete == 1) {
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_one), lastItem.title);
        } else if (numToDelete > 1) {
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_multiple), numToDelete);
        }

        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void clearSelection() {
        // Reset the touch flag along with the selection.
        touching = false;
        super.clearSelection();
    }

    /**
     * Calls made while a finger is down are skipped entirely. The next call after ACTION_UP or
     * ACTION_CANCEL redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        // We don't want the adapter messing about while the user is touching it
        if (touching) return;

        // Update the adapter if the array size has changed
        if (selection.length != getItemCount()) {
            // After a size change, old positions no longer match items, so the whole selection is
            // dropped.
            selection = new boolean[getItemCount()];
            clearSelection();
        }

        super.notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View v) {
        toggleSelection(v);
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
            // Returns false so taps and long presses still reach the click listeners.
            return false;
        }

        // Data set updates are held back until the user lifts their finger, or the touch is
        // cancelled (e.g. the grid scrolls).
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        return false;
    }

    /**
     * Toggles the selection of the given item view and shows or updates the contextual action mode
     * while something is selected. Clears the selection when nothing is selected.
     *
     * @param item the view to select
     */
    public void toggleSelection(View item) {
        // Return if the view is null
        if (item == null) return;

        if (item.getTag() == null) return;

        // Look up the item in the items array, and get its corresponding selection state
        PlaylistItem thisItem = (PlaylistItem) item.getTag();
        int pos = PlaylistLibrary.getItems().indexOf(thisItem);

        // Don't go out of range, whatever happens
        if (pos < 0 || pos >= selection.length) return;

        selection[pos] = !selection[pos];
        updateOverlay(item, thisItem);

        // Show/update the cab depending on whether we have items selected.
        if (getSelectionCount() > 0) {
            // The action bar is started only from a FragmentHostActivity. Elsewhere the selection
            // still changes without a bar.
            if (actionMode == null && getContext() instanceof FragmentHostActivity) {
                FragmentHostActivity host = (FragmentHostActivity) getContext();
                actionMode = host.startSupportActionMode(new ActionModeCallback(this));
            } else if (actionMode != null) {
                actionMode.invalidate();
            }
        } else {
            // Deselecting the last item also resets the touch flag through clearSelection().
            clearSelection();
        }
    }
}
