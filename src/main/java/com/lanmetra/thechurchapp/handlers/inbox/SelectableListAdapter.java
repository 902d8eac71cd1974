/*
 * Adds per-row selection to TableAdapter. selectedRows keeps one flag per position, sized from the
 * row list at construction, and the number of set flags decides whether the adapter is in
 * selection mode. clearSelection resets the flags, ends any action mode and redraws. bindView goes
 * through bindRow, so a subclass can replace the row binding and still reach the table's own.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.util.presenter.Presenter;

import java.util.Arrays;
import java.util.List;

/**
 * A table adapter whose rows can be selected. selectedRows holds one flag per position, and the
 * action mode, when one is started, shows while something is selected.
 */
public class SelectableListAdapter<T> extends TableAdapter<T> {

    public boolean[] selectedRows;

    public ActionMode actionMode = null;

    public SelectableListAdapter(Context context, Presenter presenter, int layoutResourceId, List<T> rows) {
        super(context, presenter, layoutResourceId, rows);
        selectedRows = new boolean[rows.size()];
    }

    @Override
    protected void bindView(int position, View view, T item) {
        bindRow(position, view, item);
    }

    /**
     * Binds the row as a table row, which makes the row object the view's tag.
     */
    protected void bindRow(int position, View itemView, T item) {
        super.bindView(position, itemView, item);
    }

    /**
     * Counts with a full scan, so every isInSelectionMode call makes one pass over all the flags.
     */
    public int getSelectedCount() {
        int count = 0;
        for (boolean selected : selectedRows) {
            if (selected) {
                count++;
            }
        }
        return count;
    }

    public boolean isInSelectionMode() {
        return getSelectedCount() > 0;
    }

    /**
     * Unselects every row and ends the action mode. The field is cleared before finish(), whose
     * onDestroyActionMode calls back here.
     */
    public void clearSelection() {
        Arrays.fill(selectedRows, false);
        if (actionMode != null) {
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
        notifyDataSetChanged();
    }

    /**
     * Exposes the table adapter's dimensionToPixels to callers outside the adapter.
     */
    public int getDimensionPixels(int dimenRes) {
        return dimensionToPixels(dimenRes);
    }
}
