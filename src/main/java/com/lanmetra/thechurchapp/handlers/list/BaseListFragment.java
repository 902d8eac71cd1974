/*
 * Lists items in a fragment whose setup adds header views, then the adapter, then calls
 * onContentReady; refreshContent repeats that whole setup. onCreateView wraps the base view in a
 * SwipeRefreshLayout only when pull-to-refresh is on and a navigationHandler is set. A pull marks
 * the handler's data as not loaded and calls loadData. shouldHandleClick keeps the time of the
 * last accepted tap in lastClickTime, so that taps arriving too close together can be dropped.
 */
package com.lanmetra.thechurchapp.handlers.list;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A fragment that lists items through a {@link BaseListAdapter}, whose cells report taps to this
 * fragment's onClick. setupContent adds the header view, sets up the adapter and finishes the
 * setup. Unless usesPullToRefresh() says no, pulling the list down loads the handler again.
 */
public abstract class BaseListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Taps closer together than this are one tap.
     */
    private static final long CLICK_INTERVAL_MS = 500;

    /**
     * Elapsed time since boot of the last accepted tap; starting at 0 lets the first tap through.
     */
    private long lastClickTime = 0;

    public BaseListFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public BaseListFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }

    /**
     * The content layout; it holds the <code>@android:id/list</code>.
     */
    public abstract int getLayoutId();

    /**
     * Called by setupContent between ensureHeaderView and finishSetup; setAdapter below passes the
     * adapter on to setListAdapter.
     */
    protected abstract void setupAdapter();

    /**
     * The background colour resource; 0 keeps the layout's.
     */
    public int getBackgroundColor() {
        return 0;
    }

    @Override
    public int getContentLayoutId() {
        return getLayoutId();
    }

    @Override
    public int getBackgroundColorResId() {
        return getBackgroundColor();
    }

    /**
     * Override to add header views to the list.
     */
    protected void ensureHeaderView() {
    }

    protected boolean usesPullToRefresh() {
        return true;
    }

    public void setupContent() {
        ensureHeaderView();
        setupAdapter();
        finishSetup();
    }

    public void finishSetup() {
        onContentReady();
    }

    @Override
    public void refreshContent() {
        setupContent();
    }

    public void setAdapter(BaseListAdapter<?> adapter) {
        setListAdapter(adapter);
    }

    /**
     * False for a tap that follows the last handled one too closely, e.g. a double tap.
     */
    public boolean shouldHandleClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // Example: a tap at 10200 ms after one accepted at 10000 ms gives 200 < 500 and is dropped
        // without moving lastClickTime, so a burst of taps is timed from its first tap.
        if (now - lastClickTime < CLICK_INTERVAL_MS) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without a navigationHandler the pull would have nothing to reload, so the plain view is
        // returned.
        if (!usesPullToRefresh() || navigationHandler == null) {
            return view;
        }

        final SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(getActivity());
        refreshLayout.addView(view);
        refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // listView is checked directly, since it sits inside the wrapped view rather than
                // being the refresh layout's own child; a null listView counts as scrolled to the
                // top, so a pull starts a refresh.
                return listView != null && listView.canScrollVertically(-1);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once; showLoadingIndicator shows the fragment's
                // own progress instead.
                refreshLayout.setRefreshing(false);
                // The data is marked stale before loadData runs.
                navigationHandler.dataState = ActionHandler.DataState.NOT_LOADED;
                showLoadingIndicator();
                // On false, onContentReady is called straight away instead of waiting for a load.
                if (!navigationHandler.loadData()) {
                    onContentReady();
                }
            }
        });
        return refreshLayout;
    }
}
