/*
 * Builds a detail screen's view and tears it down again, holding one root view and at most one
 * MapItem at a time. For an activity, getContentView lazily makes a single FrameLayout that stays
 * the same across rebuilds. onContentReady clears that frame, puts a freshly created view into it,
 * then calls bind and onBound in that order. destroyView is the shared teardown: it detaches the
 * map and the root from whatever parent holds them and nulls both fields.
 */
package com.lanmetra.widgets.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmetra.util.presenter.Presenter;

/**
 * Builds and fills the view of a detail screen for a fragment or an activity. A fragment calls
 * createView, bind and onBound itself; an activity takes getContentView() once and the view is
 * built into it on onContentReady().
 */
public abstract class BaseDetailView {
    private final Context context;
    protected Presenter presenter;
    protected View rootView;
    protected MapItem mapItem;

    /** The activity's content view, which holds the view built on onContentReady. */
    private FrameLayout contentFrame;

    public BaseDetailView(Context context) {
        this.context = context;
    }

    /**
     * Builds the view for the handler's data and keeps it in rootView.
     */
    public abstract View createView();

    /**
     * Fills the view built by createView.
     */
    public void bind() {
    }

    /**
     * Called after bind.
     */
    public void onBound() {
    }

    /**
     * Creates the map item of a new view and binds it.
     */
    protected void initViews() {
        // The map gets this view's context; a subclass may instead call bindMap directly with a
        // map it made itself.
        bindMap(new MapItem(context));
    }

    public void bindMap(MapItem mapItem) {
        this.mapItem = mapItem;
    }

    /**
     * Takes the built view (and its map) out of the view tree.
     */
    public void destroyView() {
        // A view is removed only if its parent is a ViewGroup; a view that was never attached is
        // simply dropped.
        if (mapItem != null && mapItem.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapItem.getParent()).removeView(mapItem);
        }
        mapItem = null;
        if (rootView != null && rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        rootView = null;
    }

    public View getContentView() {
        if (contentFrame == null) {
            contentFrame = new FrameLayout(context);
        }
        return contentFrame;
    }

    /**
     * The data is there: the view is built afresh into the content view and filled.
     */
    public void onContentReady() {
        // Called for its side effect: it creates contentFrame if getContentView was never called,
        // so the lines below never see null.
        getContentView();
        // Tearing down first drops the old rootView and mapItem, so the fields only ever refer to
        // the view built next.
        destroyView();
        contentFrame.removeAllViews();
        // createView must return a view with no parent; it fills the frame in both directions.
        contentFrame.addView(createView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bind();
        onBound();
    }

    public void onContentPaused() {
    }

    public void onResume() {
    }
}
