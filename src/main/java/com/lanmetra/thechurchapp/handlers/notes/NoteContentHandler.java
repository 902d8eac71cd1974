/*
 * Subclass of ContentHandler that adds only a no-argument constructor, giving notes a handler type
 * of their own.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Note content, for handler names that contain "note".
 */
public class NoteContentHandler extends ContentHandler {

    public NoteContentHandler() {
        super();
    }
}
