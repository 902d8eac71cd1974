/*
 * Builds a detail screen around a NavigationHandler. onCreateView makes a FrameLayout with a
 * centred ProgressBar at index 0 and lets the subclass create its BaseDetailView. It then listens
 * to the handler and either builds the content at once or starts a load. A change notice from the
 * handler triggers loadContent, which swaps in a fresh view at index 1 and binds it; a failed load
 * swaps in the error layout instead. onDestroyView detaches the listeners and drops the view
 * references.
 */
package com.lanmetra.widgets.detail;

import android.annotation.SuppressLint;
import android.databinding.Observable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.api.ContentHost;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A detail screen: a container whose first child is a progress indicator, and the content view of
 * a BaseDetailView after it. The handler's data is loaded when missing; the content is built once
 * it is there and again on updateContent().
 */
public class BaseDetailFragment extends HandlerFragment implements ContentHost {
    /**
     * Set by initDetailView in subclasses; while it is null, loadContent does nothing.
     */
    protected BaseDetailView detailView = null;
    protected NavigationHandler handler = null;
    protected View currentView = null;
    protected ViewGroup container = null;
    /**
     * The Bundle from the last onCreateView, passed on to createContentView.
     */
    protected Bundle savedState = null;

    /**
     * The handler notifies observers when it has its data (a failed load is told to the
     * ContentHost, onLoadFailed).
     */
    private final Observable.OnPropertyChangedCallback loadCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Both are null before onCreateView or after onDestroyView, so a notice arriving then
            // is ignored.
            if (container == null || handler == null) return;
            // Any property change fires this callback; only one that leaves the handler with data
            // rebuilds the content.
            if (handler.hasData()) {
                loadContent();
            }
        }
    };

    public BaseDetailFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public BaseDetailFragment(NavigationHandler handler) {
        super(handler);
        this.handler = handler;
    }

    /**
     * Subclasses create detailView here.
     */
    protected void initDetailView() {
    }

    /**
     * Replaces the content with a new view of the detail view, bound to the handler's data.
     */
    public void loadContent() {
        if (container == null || detailView == null) return;

        if (currentView != null) {
            // The old view's detail view is torn down before the old view leaves the container,
            // and each rebuild starts from a new view.
            detailView.destroyView();
            container.removeView(currentView);
        }

        currentView = createContentView(savedState);
        // Index 1 places the content right after the progress indicator, which must stay at index
        // 0 for onContentUpdated.
        container.addView(currentView, 1);
        // bind runs once the view is in the container, then onBound, and only then is the
        // indicator hidden.
        detailView.bind();
        detailView.onBound();
        onContentUpdated();
    }

    @Override
    public void updateContent() {
        loadContent();
    }

    /**
     * A colour resource id.
     */
    public int getBackgroundColor() {
        // Pass it to setBackgroundColorRes, which resolves it to a colour.
        return R.color.detail_items_layout_background;
    }

    public void setTitle(String title) {
        if (getActivity() != null && title != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Rebuilds the action bar menu, e.g. for the share item.
     */
    public void updateActionBar() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public View createContentView(Bundle savedState) {
        // Subclasses may use savedState; this one builds the view from detailView alone.
        return detailView.createView();
    }

    /**
     * The load has ended: the progress indicator goes.
     */
    public void onContentUpdated() {
        if (container != null && container.getChildCount() > 0) {
            // Child 0 is always the ProgressBar added in onCreateView.
            container.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * Drawn on the handler's change notice (loadCallback).
     */
    @Override
    public void onLoadCompleted() {
    }

    /**
     * The load failed: the error layout in place of the content.
     */
    @Override
    public void onLoadFailed() {
        onContentUpdated();
        if (currentView != null) container.removeView(currentView);
        // The error layout becomes currentView, so a later successful loadContent removes it like
        // any content view.
        currentView = LayoutInflater.from(getActivity()).inflate(R.layout.error, container, false);
        ErrorFragment.showError(currentView, 0, R.string.error_default_title, R.string.error_content_is_unavailable);
        container.addView(currentView);
    }

    @Override
    public void showActionBarTitle(String title) {
        setTitle(title);
    }

    public void setBackgroundColorRes(int colorRes) {
        if (container != null && colorRes != 0) {
            container.setBackgroundColor(ContextCompat.getColor(getActivity(), colorRes));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        this.savedState = bundle;
        // The fragment takes part in the options menu, e.g. the share item rebuilt by
        // updateActionBar.
        setHasOptionsMenu(true);

        FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container = frame;
        // The new frame holds no content yet, so a view from an earlier onCreateView must not be
        // treated as current.
        currentView = null;

        initDetailView();
        if (handler != null) {
            // The listener is registered before loadData, so a notice for data that arrives right
            // away is not missed.
            handler.addOnPropertyChangedCallback(loadCallback);
            if (handler instanceof FragmentCompatNavigationHandler) {
                ((FragmentCompatNavigationHandler) handler).setHandlerFragmentCompatCallback(this);
            }
            if (handler.hasData()) {
                loadContent();
            } else if (!handler.loadData()) {
                onLoadFailed();
            }
        }
        return frame;
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Both registrations are undone so later notices and callbacks from the handler no
            // longer reach this fragment's view.
            handler.removeOnPropertyChangedCallback(loadCallback);
            if (handler instanceof FragmentCompatNavigationHandler) {
                ((FragmentCompatNavigationHandler) handler).setHandlerFragmentCompatCallback(null);
            }
        }
        if (detailView != null) {
            detailView.destroyView();
        }
        currentView = null;
        container = null;
        super.onDestroyView();
    }
}
