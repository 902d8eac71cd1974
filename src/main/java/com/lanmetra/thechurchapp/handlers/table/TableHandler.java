/*
 * Holds the rows of a list screen, fed by Gson through parseJson, and provides a TableFragment to
 * show them. parseJson first wraps a bare array so that it fills tableRows.
 * dispatchNavigationItems passes every row whose action is a navigation handler to
 * NavigationHandler.queueSapHandler, in the rows' order.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

/**
 * A list screen. Its feed is a JSON object whose "rows" hold the rows, or just the array of rows.
 */
public class TableHandler extends NavigationHandler {

    @Expose @SerializedName("rows") public List<TableRow> tableRows;

    public TableHandler() {
        super();
    }

    /**
     * Opens or queues, in order, the rows that lead to a screen, e.g. those of the reply to the
     * push token upload.
     */
    public void dispatchNavigationItems() {
        // Nothing is queued before the rows are parsed.
        if (tableRows == null) {
            return;
        }

        for (TableRow row : tableRows) {
            // Rows that have no action, or an action that only acts such as sharing, are skipped.
            if (row.getHandler() instanceof NavigationHandler) {
                NavigationHandler.queueSapHandler(row.getHandler());
            }
        }
    }

    @Override
    public HandlerFragment getFragment() {
        return new TableFragment(this);
    }

    @Override
    public boolean parseJson(String json) {
        // A bare array is the row list, e.g. [{"name":"A"}] reads as {"rows":[{"name":"A"}]}.
        if (json != null && json.trim().startsWith("[")) {
            // Only the leading-bracket check uses the trimmed text; the array itself is inserted
            // as it arrived.
            json = String.format("{\"rows\":%s}", json);
        }
        return super.parseJson(json);
    }
}
