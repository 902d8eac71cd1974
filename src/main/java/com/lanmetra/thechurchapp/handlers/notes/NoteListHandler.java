/*
 * Backs the notes screen with a table of rows and opens it in a NoteListFragment.
 * removeQueuedDeletions checks the rows against the uploader's pending work. It gathers the keys
 * of every DELETE that is still queued or being transmitted, then strips the matching rows from
 * tableRows in place.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's notes: a table whose rows hold NoteHandlers, plus initItem, the action that creates
 * a new note.
 */
public class NoteListHandler extends TableHandler {

    @Expose public NoteHandler initItem;

    public NoteListHandler() {
        super();
    }

    @Override
    public HandlerFragment getFragment() {
        return new NoteListFragment(this);
    }

    /**
     * Drops the rows whose DELETE is still queued or being sent, so a reloaded list does not show
     * them again. The key is the note's sapId, or the feed URL for other rows, as NoteListAdapter
     * queues them.
     *
     * @return whether any row was removed.
     */
    public boolean removeQueuedDeletions() {
        if (tableRows == null) {
            return false;
        }

        List<String> deletedKeys = new ArrayList<>();
        // The queue is copied into a new list, so addAll does not change the uploader's own queue;
        // transmitting items are added so that a delete already on its way still hides its row.
        List<AsyncDataUploader.QueuedItem> items = new ArrayList<>(AsyncDataUploader.getInstance().getQueue());
        items.addAll(AsyncDataUploader.getInstance().getTransmitData().values());
        for (AsyncDataUploader.QueuedItem item : items) {
            if ("DELETE".equals(item.method)) {
                deletedKeys.add(item.itemKey);
            }
        }

        boolean removed = false;
        for (Iterator<TableRow> it = tableRows.iterator(); it.hasNext(); ) {
            TableRow row = it.next();
            // Rows without a handler have no key and always stay.
            if (row.getHandler() == null) {
                continue;
            }
            // A note with a null sapId gives a null key, which matches only when a queued DELETE
            // also has a null itemKey.
            String key = row.getHandler() instanceof NoteHandler ? ((NoteHandler) row.getHandler()).sapId : row.getHandler().getFeedSource();
            if (deletedKeys.contains(key)) {
                // Removing through the iterator lets rows go while tableRows is being looped over.
                it.remove();
                removed = true;
            }
        }
        return removed;
    }
}
