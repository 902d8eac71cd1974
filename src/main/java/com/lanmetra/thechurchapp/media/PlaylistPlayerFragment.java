/*
 * Hosts a PlaylistPlayerView and keeps it in step with MediaManager. Any property change on the
 * manager refreshes the view, and so do pause and resume. Pausing sets the manager's
 * playerScreenPaused flag. Resuming clears it only while the manager is active or pending;
 * otherwise the hosting activity is finished.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.databinding.Observable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;

public class PlaylistPlayerFragment extends HandlerFragment {
    private PlaylistPlayerView view = null;

    /**
     * Refreshes for every property id, and skips the refresh once no view exists.
     */
    private Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (view != null) {
                view.refresh();
            }
        }

    };

    public PlaylistPlayerFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public PlaylistPlayerFragment(PlaylistHandler handler) {
        super(handler);
    }

    @Override
    public int getPageId() {
        return 4;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The flag is set before the base call so the base menu setup sees it.
        showDefaultMenu = false;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new PlaylistPlayerView(getActivity());
        // The property callback is added each time a view is created and removed in onDestroy.
        MediaManager.getInstance().addOnPropertyChangedCallback(propertyCallback);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaManager.getInstance().removeOnPropertyChangedCallback(propertyCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is set before the refresh so the view sees the paused state when it redraws.
        MediaManager.getInstance().playerScreenPaused = true;
        if (view != null) {
            view.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // stay while the media manager has something to show
        if (MediaManager.getInstance().isActive() || MediaManager.getInstance().isPending()) {
            // The flag is cleared before the refresh, for the same reason as in onPause.
            MediaManager.getInstance().playerScreenPaused = false;
            if (view != null) {
                view.refresh();
            }
            return;
        }

        // nothing to show? leave
        getActivity().finish();
    }

}
