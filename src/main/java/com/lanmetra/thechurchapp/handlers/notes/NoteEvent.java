/*
 * Wraps a note and the kind of change made to it, derived from the uploader's queued item, and
 * sends both as a local broadcast through the app instance. The event type travels in the intent
 * as a serializable enum.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

/**
 * A change to one note, sent as the local broadcast "noteEvent" with the extras "noteEventType"
 * and "noteEventNote". NoteListFragment listens for it.
 */
public class NoteEvent {
    public static final String EVENT_TAG = "noteEvent";
    public static final String EVENT_TYPE = "noteEventType";
    public static final String EVENT_NOTE = "noteEventNote";

    public enum EventType {
        NONE,
        DELETE,
        UPDATE
    }

    private NoteHandler note;
    private EventType eventType;

    /**
     * A queued DELETE is a DELETE event; any other queued method is an UPDATE, and no queued item
     * is NONE.
     */
    public NoteEvent(NoteHandler note, AsyncDataUploader.QueuedItem queuedItem) {
        this.note = note;
        if (queuedItem == null) {
            this.eventType = EventType.NONE;
        } else {
            // The method is compared exactly, so "delete" in lower case counts as an UPDATE.
            this.eventType = "DELETE".equals(queuedItem.method) ? EventType.DELETE : EventType.UPDATE;
        }
    }

    public void broadcast() {
        Intent intent = new Intent(EVENT_TAG);
        intent.putExtra(EVENT_TYPE, eventType);
        intent.putExtra(EVENT_NOTE, note);
        // Only receivers registered with LocalBroadcastManager in this process receive the intent.
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);
    }
}
