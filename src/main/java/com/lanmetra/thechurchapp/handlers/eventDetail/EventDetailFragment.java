/*
 * Event detail screen as a fragment: it builds an EventDetailView for its EventDetailHandler,
 * rebuilds the content view each time loadContent runs, and adds a share item to the options menu.
 * The bundle seen in onCreateView is kept and handed to createContentView on later loads.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.presenter.PresenterFactory;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.detail.BaseDetailFragment;

public class EventDetailFragment extends BaseDetailFragment {

    /**
     * Bundle captured in onCreateView; it stays null until that runs.
     */
    private Bundle savedState = null;

    /**
     * Fragments the system re-creates use this no-argument constructor, so no handler is passed in
     * that path.
     */
    public EventDetailFragment() {
    }

    @SuppressLint("ValidFragment")
    public EventDetailFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    protected void initDetailView() {
        // Built only once per fragment. The cast requires the handler to be an EventDetailHandler.
        if (detailView == null) {
            detailView = new EventDetailView(PresenterFactory.create(this), (EventDetailHandler)handler, getActivity());
        }
    }

    @Override
    public void loadContent() {
        setTitle(((EventDetailHandler)handler).getTitle());
        updateActionBar();

        // An earlier content view is torn down before the new one goes in, so repeated loads never
        // stack two content views in the container.
        if (currentView != null) {
            if (detailView != null) detailView.destroyView();
            container.removeView(currentView);
        }

        currentView = createContentView(savedState);
        // Index 1 places the content after the container's first child.
        container.addView(currentView, 1);
        // bind fills the new view; onBound and onContentUpdated run only after that, so they see
        // populated content.
        detailView.bind();
        detailView.onBound();
        onContentUpdated();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        EventDetailHandler handler = (EventDetailHandler)this.handler;
        // The share item is wired to the handler's sharingData.
        TCAShareActionProvider.setupMenuItem(getActivity(), menu.add(Menu.NONE, R.id.menuitem_share, Menu.NONE, R.string.abc_shareactionprovider_share_with), handler.sharingData, null);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View fragment = super.onCreateView(layoutInflater, viewGroup, bundle);
        setBackgroundColorRes(getBackgroundColor());
        // Stored after super.onCreateView, so loadContent sees it only when it runs later.
        this.savedState = bundle;
        return fragment;
    }

    @Override
    public int getBackgroundColor() {
        return R.color.detail_items_layout_background;
    }
}
