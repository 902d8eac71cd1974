/*
 * Media-detail fragment that creates its MediaDetailView from the handler only when none exists
 * yet. loadContent sets the title and action bar before the base class loads the content.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;

import com.lanmetra.widgets.detail.BaseDetailFragment;

/**
 * The media-detail screen inside a fragment host. updateContent() (e.g. once the video URL is
 * resolved) builds it again.
 */
public class DetailFragment extends BaseDetailFragment {

    public DetailFragment() {
    }

    @SuppressLint("ValidFragment")
    public DetailFragment(MediaDetailHandler handler) {
        super(handler);
    }

    @Override
    protected void initDetailView() {
        // Once made, the view is kept, so later calls reuse the same one.
        if (detailView == null) {
            detailView = new MediaDetailView((MediaDetailHandler) handler, getActivity());
        }
    }

    @Override
    public void loadContent() {
        setTitle(handler.getTitle());
        updateActionBar();
        super.loadContent();
    }
}
