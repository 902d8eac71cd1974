/*
 * Groups a flat item list into rows of cells for an AbsListView. measureItems works out the column
 * count and the cell width lazily, on the first getCount, getItem or getView after construction or
 * after a data change. notifyDataSetChanged drops that layout by zeroing columns. getView reuses a
 * row only while its cell count still matches, sizes every cell and hands each index to the
 * subclass's bindView. selection and actionMode follow the same pattern as SelectableListAdapter.
 */
package com.lanmetra.thechurchapp.handlers.list;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.util.presenter.Presenter;

import java.util.Arrays;
import java.util.List;

/**
 * Lays items out in the rows of a list: one item per row, or in the Grid style as many cells per
 * row as fit cells at most itemOptions.maxWidth dp wide. getCount() counts rows and
 * getItemCount() items. Each cell is made by newView and bound by bindView; the cells of a row's
 * unused places are bound with a null item and hidden. selection holds one flag per item.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    public boolean[] selection;

    public ActionMode actionMode = null;

    protected ListDisplayOptions displayOptions;

    protected Presenter presenter;

    private Context context;
    private AbsListView listView;
    private View.OnClickListener clickListener;
    private List<T> items;

    /**
     * Columns per row; 0 until measured again after a data change.
     */
    private int columns = 0;
    /**
     * The base cell width in px, without any extra a getItemWidth override adds; 0 until the first
     * measurement.
     */
    private int itemWidth = 0;

    public BaseListAdapter(Context context, AbsListView listView, View.OnClickListener clickListener, ListDisplayOptions displayOptions, Presenter presenter, List<T> items) {
        this.context = context;
        this.listView = listView;
        this.clickListener = clickListener;
        this.displayOptions = displayOptions;
        this.presenter = presenter;
        this.items = items;
        this.selection = new boolean[items.size()];
    }

    protected abstract int getLayoutId();

    protected abstract void bindView(int position, View view, T item);

    public Context getContext() {
        return context;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * The base width of a cell in px.
     */
    protected int getItemWidth() {
        return itemWidth;
    }

    /**
     * Grid cells follow the aspect ratio; list rows wrap their content.
     */
    protected int getItemHeight() {
        if (displayOptions.style != DisplayOptions.Style.Grid) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // A missing or non-positive ratio counts as 1, giving square cells; for example, a 300 px
        // wide cell with ratio 1.5 is 200 px tall.
        float aspectRatio = displayOptions.itemOptions.aspectRatio > 0 ? displayOptions.itemOptions.aspectRatio : 1f;
        return (int) (getItemWidth() / aspectRatio);
    }

    protected View newView(int position) {
        // Inflated with no parent, so the layout's root params are dropped, and getView sets new
        // ones on every bind.
        return LayoutInflater.from(context).inflate(getLayoutId(), null, false);
    }

    public int getDimension(int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * Sizes the child with the given id to w x h px.
     */
    public void resizeChild(View view, int id, int w, int h) {
        View child = view.findViewById(id);
        // A view without this id, or a child without layout params, is left unchanged.
        if (child != null && child.getLayoutParams() != null) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.width = w;
            params.height = h;
            child.setLayoutParams(params);
        }
    }

    public int getSelectionCount() {
        int count = 0;
        for (boolean selected : selection) {
            if (selected) {
                count++;
            }
        }
        return count;
    }

    public boolean isEditing() {
        return getSelectionCount() > 0;
    }

    /**
     * Unselects every item and ends the action mode. The field is cleared before finish(), whose
     * onDestroyActionMode calls back here.
     */
    public void clearSelection() {
        Arrays.fill(selection, false);
        if (actionMode != null) {
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Zeroing columns makes measureItems run again on the next getCount, so the new item count
        // and width are used.
        columns = 0;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        measureItems();
        // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and 0 items give 0
        // rows.
        return (getItemCount() + columns - 1) / columns;
    }

    /**
     * The items of one row.
     */
    @Override
    public Object getItem(int position) {
        measureItems();
        // Both bounds are clamped to the item count, so the last row can be short and a row past
        // the end is an empty list; for example, row 2 of 7 items in 3 columns is subList(6, 7).
        return items.subList(Math.min(position * columns, getItemCount()), Math.min((position + 1) * columns, getItemCount()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        measureItems();
        LinearLayout row = (LinearLayout) convertView;
        // A recycled row is reused only if it has the current column count; after a remeasure that
        // changed the columns, a new row is built.
        if (row == null || row.getChildCount() != columns) {
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            for (int i = 0; i < columns; i++) {
                View cell = newView(position * columns + i);
                cell.setOnClickListener(clickListener);
                row.addView(cell);
            }
        }

        for (int i = 0; i < columns; i++) {
            int index = position * columns + i;
            View cell = row.getChildAt(i);
            // List cells fill the row; grid cells get getItemWidth, which includes any extra a
            // subclass adds.
            int width = displayOptions.style == DisplayOptions.Style.Grid ? getItemWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
            cell.setLayoutParams(new LinearLayout.LayoutParams(width, getItemHeight()));
            // Places after the last item keep their space but are hidden and bound with a null
            // item, so bindView must accept null.
            cell.setVisibility(index < getItemCount() ? View.VISIBLE : View.INVISIBLE);
            bindView(index, cell, index < getItemCount() ? items.get(index) : null);
        }
        return row;
    }

    /**
     * Works out the columns and the base width from the list's width (the screen's before the
     * list is laid out). What a subclass adds to the base width (e.g. margins) counts towards the
     * cell, so cells always fit the row. The layout holds until the next data change, so the row
     * count the list knows stays right.
     */
    private void measureItems() {
        if (columns > 0) {
            return;
        }

        int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        // Before layout the list reports a width of 0, so the display width is used instead.
        if (width <= 0) {
            width = context.getResources().getDisplayMetrics().widthPixels;
        }

        // Read before itemWidth changes, so extra is what a subclass adds on top of the base
        // width; an override returning itemWidth + 16 gives 16.
        int extra = getItemWidth() - itemWidth;
        // maxWidth is in dp and is converted to px with the display density.
        float maxWidth = displayOptions.itemOptions.maxWidth * context.getResources().getDisplayMetrics().density;
        int count = 1;
        if (displayOptions.style == DisplayOptions.Style.Grid && maxWidth > 0) {
            // Rounds the column count up so no base width exceeds maxWidth; for example, 1080 px
            // with maxWidth 160 dp at density 3 (480 px) and no extra gives ceil(2.25) = 3
            // columns.
            count = Math.max(1, (int) Math.ceil(width / (maxWidth + extra)));
        }
        // Integer division leaves the remainder unused, so 1000 px in 3 columns gives 333 px cells
        // with 1 px left over; adding extra back makes each cell width / count.
        itemWidth = width / count - extra;
        // Set last, so a nonzero columns value marks the layout as measured.
        columns = count;
    }
}
