/*
 * Holds one row parsed from a table feed, as shown by TableAdapter and opened by TableFragment.
 * The getters expose the name, second line, date, share data and action to the views.
 * getOptimalUrl passes image size requests on to the row's ImageSet.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.SharingData;

import java.net.URL;
import java.util.Date;

/**
 * One row of a table feed: a name, an optional second line, date and images, and the action the
 * row opens. A row without an action is a header. A row with an "actionSheet" is a share row.
 */
public class TableRow {

    @Expose protected String name;

    @Expose @SerializedName("alt") protected String alternative;

    @Expose protected Date date;

    /**
     * Read from "sapid" and written back under the same key.
     */
    @Expose @SerializedName("sapid") public String sapId;

    @Expose protected ImageSet images;

    /**
     * Read from "actionSheet" but never written when the row is serialized.
     */
    @Expose(serialize = false) @SerializedName("actionSheet") protected SharingData sharingData;

    /**
     * Read from "action"; TableFragment and TableHandler only act on it when it is a
     * NavigationHandler.
     */
    @Expose @SerializedName("action") protected ActionHandler handler;

    public TableRow() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlternative() {
        return alternative;
    }

    public Date getDate() {
        return date;
    }

    public ActionHandler getHandler() {
        return handler;
    }

    /**
     * Null when the row has no share data; such rows are not share rows.
     */
    public SharingData getSharingData() {
        return sharingData;
    }

    /**
     * The row image closest to the given size, or null when the row has no images.
     */
    public URL getOptimalUrl(int width, int height, String type) {
        // The size and type are passed unchanged to the ImageSet, which picks the image.
        return images != null ? images.getOptimalUrl(width, height, type) : null;
    }
}
