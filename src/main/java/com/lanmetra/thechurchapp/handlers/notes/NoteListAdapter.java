/*
 * Keeps one selection flag per list position and lets the user select note rows and delete them
 * from a contextual action mode. toggleSelection flips a row's flag, repaints its background and
 * then starts the action mode or refreshes its title; ending the mode clears the selection.
 * deleteSelected queues a DELETE upload for each selected row, removes the row, broadcasts a
 * NoteEvent, and then sends the queue and notifies once. notifyDataSetChanged rebuilds the flags
 * whenever the row count changes, so selectedRows always has one entry per current position.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.inbox.SelectableListAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.presenter.Presenter;

import java.util.List;

public class NoteListAdapter<T> extends SelectableListAdapter<T> {

    /**
     * Action mode callback that titles the mode with the selection count, runs deleteSelected from
     * the delete item and resets the selection when the mode ends.
     */
    private class SelectionCallback implements ActionMode.Callback {
        private NoteListAdapter adapter;

        public SelectionCallback(NoteListAdapter adapter) {
            this.adapter = adapter;
        }

        private void updateTitle(ActionMode mode) {
            // The count goes into a fixed English text, so three selected rows give "3 Selected".
            mode.setTitle(String.format("%d Selected", adapter.getSelectedCount()));
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item){
            switch (item.getItemId()) {
                case R.id.menuitem_delete:
                    // Returning true marks the click as handled; any other item returns false and
                    // is left to the framework.
                    adapter.deleteSelected();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.note_list_editmode, menu);
            updateTitle(mode);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode by any route goes through clearSelection, so no selection outlives
            // the mode.
            adapter.clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs after actionMode.invalidate() in toggleSelection, so the title follows each
            // toggle.
            updateTitle(mode);
            return true;
        }
    }

    public NoteListAdapter(Context context, Presenter imageLoader, int layoutResourceId, List<T> rows) {
        super(context, imageLoader, layoutResourceId, rows);

        // Sized to the initial rows; notifyDataSetChanged below resizes it when the count changes.
        selectedRows = new boolean[rows.size()];
    }

    private void updateRowSelection(View itemView, TableRow row) {
        View rowContainer = itemView.findViewById(R.id.row_container);
        int position = getPosition((T)row);
        // A negative position means the row is not in the adapter, and it is drawn as unselected.
        boolean isSelected = position >= 0 ? selectedRows[position] : false;
        if (rowContainer != null) {
            // Resource 0 removes the background, so an unselected row loses the highlight.
            rowContainer.setBackgroundResource(isSelected ? R.color.note_list_item_background_selected : 0);
        }
    }

    @Override
    protected void bindRow(int position, View itemView, T item) {
        super.bindRow(position, itemView, item);

        // Items that are not TableRow get only the base binding.
        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow)item;

        updateRowSelection(itemView, row);

        TextView titleTextView = itemView.findViewById(R.id.row_name);
        if (titleTextView != null) {
            ViewUtils.setTextAppearance(titleTextView, R.style.NoteListRowTitle);
            titleTextView.setSingleLine();
        }

        TextView rowAltView = itemView.findViewById(R.id.row_alt);
        if (rowAltView != null) {
            ViewUtils.setTextAppearance(rowAltView, R.style.NoteListRowAlt);
            // The alt text gets 2 lines when the row has both a name and a date, otherwise 3; a
            // note with no name gets 3 lines.
            int maxLines = StringUtils.isNotEmpty(row.getName()) && row.getDate() != null ? 2 : 3;
            rowAltView.setSingleLine(false);
            rowAltView.setMaxLines(maxLines);
        }

        View rowDateView = itemView.findViewById(R.id.row_date);
        ViewUtils.setTextAppearance(rowDateView, R.style.NoteListRowDate);
    }

    public void toggleSelection(View itemView) {
        if (itemView == null) {
            return;
        }

        // The row comes from the view's tag, and a view without one is ignored.
        TableRow row = (TableRow)itemView.getTag();
        if (row == null) {
            return;
        }

        int position = getPosition((T)row);
        // A position outside the flag array is ignored rather than indexed.
        if (position < 0 || position >= selectedRows.length) {
            return;
        }

        selectedRows[position] = !selectedRows[position];
        updateRowSelection(itemView, row);

        int selections = getSelectedCount();
        // The first selection starts the action mode, but only when the host is a
        // FragmentHostActivity; later ones only refresh its title, and dropping to zero selections
        // goes through clearSelection.
        if (selections > 0) {
            if (actionMode == null && getContext() instanceof FragmentHostActivity) {
                actionMode = ((FragmentHostActivity)getContext()).startSupportActionMode(new SelectionCallback(this));
            } else if (actionMode != null) {
                actionMode.invalidate();
            }
        } else {
            clearSelection();
        }
    }

    public void deleteSelected() {
        // Holds off change notifications so that the notifyDataSetChanged override does not
        // rebuild selectedRows after the first remove and lose the remaining flags mid-loop.
        setNotifyOnChange(false);
        int deleted = 0;
        // Walks from the last index down so that removing row i does not shift the rows still to
        // be checked; with rows 1 and 3 of 5 selected, row 3 goes first and row 1 is still at
        // index 1.
        for (int i = getCount()-1; i >= 0; --i) {
            if (selectedRows[i]) {
                TableRow row = (TableRow)getItem(i);

                // queue the delete & attempt to sync it asynchronously
                AsyncDataUploader.QueuedItem queuedItem = new AsyncDataUploader.QueuedItem();
                queuedItem.authId = row.getHandler().authProviderId;
                queuedItem.url = row.getHandler().getFeedSource();
                queuedItem.method = "DELETE";
                // A note is keyed by its sapId; any other row falls back to its feed URL.
                queuedItem.itemKey = row.getHandler() instanceof NoteHandler ? ((NoteHandler)row.getHandler()).sapId : queuedItem.url;
                queuedItem.retryCount = 3;
                AsyncDataUploader.getInstance().queueItem(queuedItem);

                // delete from the collection
                remove((T)row);
                ++deleted;

                // Only a note goes with the event; an event without one is ignored by the lists.
                new NoteEvent(row.getHandler() instanceof NoteHandler ? (NoteHandler)row.getHandler() : null, queuedItem).broadcast();
            }
        }

        // Sends all the queued deletes once, after the loop.
        AsyncDataUploader.transmitQueuedItems();

        // update the adapter
        notifyDataSetChanged();

        // show how many notes were deleted
        Resources r = getContext().getResources();
        String format = null;
        // No toast appears for zero deletions; one uses the singular text, and more format the
        // count into the plural text.
        if (deleted == 1) {
            format = r.getString(R.string.notes_delete_one);
        } else if (deleted > 1){
            format = r.getString(R.string.notes_delete_multiple);
            format = String.format(format, deleted);
        }

        if (format != null) {
            Toast.makeText(getContext(), format, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getThumbnailWidth() {
        return getDimensionPixels(R.dimen.notes_row_thumbnail_width);
    }

    @Override
    protected int getThumbnailHeight() {
        // The height also reads the width dimension, so thumbnails come out square.
        return getDimensionPixels(R.dimen.notes_row_thumbnail_width);
    }

    @Override
    public void notifyDataSetChanged() {
        // When the count changes, the flags are rebuilt and cleared; after deleting 2 of 5 rows
        // the array shrinks to 3. An unchanged count keeps the selection.
        if (selectedRows.length != getCount()) {
            selectedRows = new boolean[getCount()];
            clearSelection();
        }

        super.notifyDataSetChanged();
    }
}
