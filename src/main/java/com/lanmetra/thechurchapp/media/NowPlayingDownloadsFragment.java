/*
 * Lists the PlaylistLibrary's items in a grid through NowPlayingDownloadsAdapter and redraws the
 * adapter when library or playback events arrive. A tap plays the item as audio from downloads, or
 * toggles its selection while the adapter is in editing mode. The library listener is added in
 * onCreateView and the MediaManager listener in onResume. Both are removed in onDestroyView, and
 * every resume also restarts pending downloads.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.list.BaseListFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.presenter.PresenterFactory;

import java.util.List;

public class NowPlayingDownloadsFragment extends BaseListFragment implements PlaylistLibrary.Listener, MediaManager.PlaybackListener {

    /**
     * Created in setupAdapter during onCreateView; onItemUpdated skips its refresh while this is
     * null.
     */
    private NowPlayingDownloadsAdapter adapter;

    public NowPlayingDownloadsFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public NowPlayingDownloadsFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    protected void ensureHeaderView() {
        // Adds a single empty, non-selectable header view
        if (getListView().getHeaderViewsCount() > 0) return;
        View headerView = new View(getActivity());
        // Passing false makes the header non-selectable, and it carries no data object.
        getListView().addHeaderView(headerView, null, false);
    }

    @Override
    public int getBackgroundColor() {
        return R.color.transparent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.now_playing_downloads_grid;
    }

    @Override
    protected boolean usesPullToRefresh() {
        return false;
    }

    @Override
    public void setupContent() {
        // The header goes in before the adapter is set; older ListView versions reject
        // addHeaderView after setAdapter.
        ensureHeaderView();
        setupAdapter();
        finishSetup();
    }

    @Override
    protected void setupAdapter() {
        List<PlaylistItem> list = PlaylistLibrary.getItems();

        Log.d("MediaDownloadsFragment", "Setting up adapter with " + list.size() + "items");

        ListDisplayOptions displayOptions = new ListDisplayOptions();
        displayOptions.style = DisplayOptions.Style.Grid;

        displayOptions.itemOptions.maxWidth = 220.0f;
        displayOptions.validate();

        // This fragment is passed as the click listener, so taps on grid items arrive in onClick.
        // The adapter sizes its selection array from this list.
        adapter = new NowPlayingDownloadsAdapter(getActivity(), getListView(), this, displayOptions, PresenterFactory.create(this), list);
        setAdapter(adapter);

        // The empty-state background shows only when the library has no items; onLibraryChanged
        // applies the same rule with an animation.
        ViewUtils.setVisible(findView(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0);
    }

    @Override
    public void onBufferedChanged(int position) {
        // do nothing
    }

    @Override
    public void onClick(View view) {
        // Handle clicks differently in editing mode
        if (adapter.isEditing()) {
            // In editing mode a tap only toggles selection and never starts playback.
            adapter.toggleSelection(view);
            return;
        }
        if (shouldHandleClick(view)) {
            PlaylistItem item = (PlaylistItem) view.getTag();
            if (item == null) return;
            // These flags are set before the item is handed over, so the manager treats it as
            // downloaded audio. With videoMode false, MediaVideoFrame.refreshState will not attach
            // a player.
            MediaManager.getInstance().playingFromDownloads = true;
            MediaManager.getInstance().videoMode = false;
            // The sharing data is looked up by the item's key and may be null.
            MediaManager.getInstance().setPlaylistItem(item, PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item)));
            MediaManager.getInstance().launchPlayer(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupContent();
        PlaylistLibrary.addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        PlaylistLibrary.removeListener(this);
        MediaManager.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        if (adapter == null) return;
        // The adapter drops this refresh while a finger is on the grid.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLibraryChanged() {
        ViewUtils.animateVisibility(findView(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0, getActivity());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, MediaManager manager) {
        // do nothing
    }

    @Override
    public void onPlayerStateChanged(PlayerState state) {
        // Only the Prepared state triggers a redraw; other state changes are ignored here.
        if (state == PlayerState.Prepared) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPositionChanged(PlaylistItem item, int position, int duration) {
        // Only refresh for downloaded items
        if (item == null || !item.isDownloadComplete()) {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume so playback events keep the grid current.
        MediaManager.addListener(this);
        PlaylistLibrary.restartDownloads();
    }

    @Override
    public void onScan(MediaManager manager) {
        // do nothing
    }

    @Override
    public void onSeekComplete(MediaManager manager) {
        // do nothing
    }
}
