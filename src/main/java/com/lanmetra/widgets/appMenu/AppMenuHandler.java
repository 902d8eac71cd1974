/*
 * Adds nothing to TableHandler; its constructor only calls the superclass one.
 */
package com.lanmetra.widgets.appMenu;

import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * The rows of the overflow (kebab) menu, a table feed read from the local cache, e.g. under the
 * key "kebab_menu".
 */
public class AppMenuHandler extends TableHandler {

    public AppMenuHandler() {
        super();
    }
}
