/*
 * Base for screens that show a handler's data. onCreateView inflates the frame layout, adds the
 * content layout and finds the list. onViewCreated registers a callback on the handler and draws
 * at once if data is already there; onResume starts a load with the loading indicator shown.
 * onDestroyView removes the callback. When a load ends, the callback calls refreshContent or, if
 * there is no data, only hides the indicator.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.databinding.Observable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.util.ViewUtils;

/**
 * A fragment that shows its handler's data. The content layout ({@link #getContentLayoutId()})
 * goes into the fragment layout ({@link #getLayoutResId()}), and its <code>@android:id/list</code>
 * is the list. The handler is loaded on resume when {@link #shouldLoadData()} says so, and
 * {@link #refreshContent()} draws it once it has data.
 */
public class BaseFragment extends HandlerFragment implements AdapterView.OnItemClickListener {

    /**
     * The root of the fragment layout.
     */
    protected ViewGroup rootView;

    /**
     * The list of the content layout, or null when it has none.
     */
    protected ListView listView;

    /**
     * The handler notifies a change when a load has ended, whether it succeeded or failed.
     */
    private Observable.OnPropertyChangedCallback loadCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Guards against a change arriving while the fragment has no view, since there is then
            // nothing to draw into.
            if (getView() == null) {
                return;
            }

            // A failed load leaves no data, so only the loading indicator is hidden; all drawing
            // is left to refreshContent.
            if (navigationHandler.hasData()) {
                refreshContent();
            } else {
                onContentReady();
            }
        }
    };

    public BaseFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public BaseFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }

    /**
     * The fragment layout: a FrameLayout with the loading indicator.
     */
    public int getLayoutResId() {
        return R.layout.fragment_base;
    }

    /**
     * Override to give the content layout; 0 shows only the fragment layout.
     */
    public int getContentLayoutId() {
        return 0;
    }

    /**
     * Override to give the layout of one list row.
     */
    public int getRowLayoutId() {
        return 0;
    }

    /**
     * Override to give the background colour resource of the fragment; 0 keeps the layout's.
     */
    public int getBackgroundColorResId() {
        return 0;
    }

    /**
     * The layout params of the content view inside the fragment layout.
     */
    protected ViewGroup.LayoutParams createLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Override to draw the content from the handler's data.
     */
    public void refreshContent() {
    }

    /**
     * The content is drawn: the loading indicator goes away.
     */
    public void onContentReady() {
        ViewUtils.setVisible(findView(R.id.loading_indicator), false);
    }

    public void showLoadingIndicator() {
        ViewUtils.setVisible(findView(R.id.loading_indicator), true);
    }

    /**
     * Whether to load the handler on resume: it has no data and is not loading already.
     */
    protected boolean shouldLoadData() {
        // A null handler never loads, and a handler that is already downloading is not asked
        // again, so coming back to the screen mid-download starts no second request.
        return navigationHandler != null && !navigationHandler.hasData()
                && navigationHandler.dataState != ActionHandler.DataState.DOWNLOADING;
    }

    /**
     * Searches the fragment layout, also before it is attached.
     */
    public View findView(int id) {
        // Uses rootView rather than getView, so it also works inside onCreateView before the view
        // is handed to the fragment.
        return rootView != null ? rootView.findViewById(id) : null;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        // If the content layout has no list, the adapter is dropped.
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Maps a list position to a data position, e.g. past inline header views.
     */
    protected int toDataPosition(int position) {
        // Returns the position unchanged by default, so list position 3 is data position 3.
        return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment attaches the returned view itself.
        rootView = (ViewGroup) inflater.inflate(getLayoutResId(), container, false);
        if (getContentLayoutId() != 0) {
            // The content layout is inflated against rootView without attaching, then added with
            // the params from createLayoutParams, which take the place of its own; by default it
            // fills the frame.
            rootView.addView(inflater.inflate(getContentLayoutId(), rootView, false), createLayoutParams());
        }
        if (getBackgroundColorResId() != 0) {
            rootView.setBackgroundResource(getBackgroundColorResId());
        }

        // The list may be absent, for example when getContentLayoutId returns 0; listView then
        // stays null.
        listView = rootView.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (navigationHandler != null) {
            // Registering here, after the view exists, lets the callback draw into it. Data that
            // is already loaded is drawn right away, because no change will arrive for it.
            navigationHandler.addOnPropertyChangedCallback(loadCallback);
            if (navigationHandler.hasData()) {
                refreshContent();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldLoadData()) {
            // The indicator is shown before loading, so a load that ends at once can still hide it
            // again.
            showLoadingIndicator();
            // A handler with neither URL nor cache key fails at once, without a change.
            if (!navigationHandler.loadData()) {
                onContentReady();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (navigationHandler != null) {
            // Removing the callback stops the handler, which may outlive this view, from calling
            // into the fragment after its view is gone.
            navigationHandler.removeOnPropertyChangedCallback(loadCallback);
        }
        super.onDestroyView();
    }
}
