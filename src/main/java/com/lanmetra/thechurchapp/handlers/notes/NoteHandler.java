/*
 * Adds a server id and a display name to the in-app browser handler; Gson reads sapId from the
 * JSON key "sapid".
 */
package com.lanmetra.thechurchapp.handlers.notes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;

/**
 * One note, or the page that creates one: its URL opens in the in-app browser. Its server id
 * (sapId) keys its queued uploads, e.g. a pending DELETE of that URL.
 */
public class NoteHandler extends InternalBrowserHandler {

    @Expose @SerializedName("sapid") public String sapId;

    @Expose public String name;

    public NoteHandler() {
        super();
    }

    public String getName() {
        return name;
    }
}
