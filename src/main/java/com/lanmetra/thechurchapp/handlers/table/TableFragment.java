/*
 * Shows a handler's rows in a list. refreshContent runs createAdapter and then refreshList, and
 * refreshList finishes in showContent and onContentReady. A FavoritesHandler keeps one
 * FavoritesAdapter that is registered for broadcasts when created and unregistered in
 * onDestroyView. Every other handler is treated as a TableHandler and gets a fresh TableAdapter on
 * each refresh. onItemClick opens the handler of the tapped row, first titling it with the row's
 * name when it has no title.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.util.presenter.PresenterFactory;

/**
 * Shows the rows of a {@link TableHandler}. Once the handler has data it runs createAdapter,
 * then refreshList, which ends in showContent. A tap on a row opens the row's handler.
 */
public class TableFragment extends BaseFragment {

    /**
     * The adapter last passed to setRowAdapter, which refreshList redraws.
     */
    private ListAdapter rowAdapter = null;

    /**
     * Shows a FavoritesHandler; it follows the favorites refresh broadcasts while the view lives.
     */
    private FavoritesAdapter<TableRow> favoritesAdapter = null;

    /**
     * The framework re-creates fragments through the no-argument constructor.
     */
    public TableFragment() {
        super();
    }

    /**
     * Fragments are meant to be re-created without arguments; the lint warning for this handler
     * constructor is suppressed.
     */
    @SuppressLint("ValidFragment")
    public TableFragment(NavigationHandler handler) {
        super(handler);
    }

    /**
     * The content layout; it holds the <code>@android:id/list</code>.
     */
    public int getLayoutResourceId() {
        return R.layout.table;
    }

    public int getRowLayoutResourceId() {
        return R.layout.table_row;
    }

    @Override
    public int getContentLayoutId() {
        return getLayoutResourceId();
    }

    @Override
    public int getRowLayoutId() {
        return getRowLayoutResourceId();
    }

    @Override
    public void refreshContent() {
        // The adapter is built before the list is redrawn, so refreshList sees the adapter for the
        // current data.
        createAdapter();
        refreshList();
    }

    /**
     * Override to build the row adapter, then pass it to setRowAdapter.
     */
    protected void createAdapter() {
        if (navigationHandler instanceof FavoritesHandler) {
            // Reused across refreshes so register runs only once per view; onDestroyView resets
            // it.
            if (favoritesAdapter == null) {
                favoritesAdapter = new FavoritesAdapter<>(getActivity(), PresenterFactory.create(this));
                favoritesAdapter.register();
            }
            setRowAdapter(favoritesAdapter);
            return;
        }

        // Every handler that is not a favorites handler is cast to TableHandler, so this fragment
        // must not be given any other kind.
        TableHandler tableHandler = (TableHandler) navigationHandler;
        // With no rows, the previous adapter stays in place and refreshList still shows the
        // content.
        if (tableHandler.tableRows != null) {
            setRowAdapter(new TableAdapter<TableRow>(getActivity(), PresenterFactory.create(this), getRowLayoutResourceId(), tableHandler.tableRows));
        }
    }

    public void setRowAdapter(ListAdapter adapter) {
        this.rowAdapter = adapter;
        // Both are set: the field for refreshList, and the list view for display.
        setListAdapter(adapter);
    }

    /**
     * Redraws the rows and shows the content.
     */
    public void refreshList() {
        // Only a BaseAdapter can be told to redraw; any other adapter is shown as it is.
        if (rowAdapter instanceof BaseAdapter) {
            ((BaseAdapter) rowAdapter).notifyDataSetChanged();
        }
        showContent();
    }

    public void showContent() {
        onContentReady();
    }

    @Override
    public void onDestroyView() {
        if (favoritesAdapter != null) {
            // Unregistering balances the register call in createAdapter, and clearing the field
            // makes the next view build and register a new adapter.
            favoritesAdapter.unregister();
            favoritesAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Header rows and rows whose action is not a navigation handler ignore taps.
        if (item instanceof TableRow && ((TableRow) item).getHandler() instanceof NavigationHandler) {
            TableRow row = (TableRow) item;
            NavigationHandler handler = (NavigationHandler) row.getHandler();
            // The row's name titles the screen it opens, unless the handler has a title.
            if (handler.getTitle() == null) {
                handler.setTitle(row.getName());
            }
            // The handler is opened from the hosting activity.
            handler.navigate(getActivity());
        }
    }
}
