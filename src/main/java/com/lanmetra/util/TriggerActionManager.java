/*
 * Holds a process-wide list of trigger-carrying action handlers behind a lazily created singleton.
 * Every public method is synchronized on it, so callers on different threads see one consistent
 * list. register first removes any match and then appends. The list therefore keeps at most one
 * handler per identifier, in registration order.
 */
package com.lanmetra.util;

import android.util.Log;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the pushed handlers that carry triggers (e.g. geo triggers), from their "add" command
 * until their "remove" command. Handlers are matched by identifier, or as the same object when
 * they have none.
 */
public class TriggerActionManager {

    private static final String TAG = "TriggerActionManager";

    private static TriggerActionManager instance;

    private final List<ActionHandler> handlers = new ArrayList<ActionHandler>();

    public static synchronized TriggerActionManager getInstance() {
        if (instance == null)
            instance = new TriggerActionManager();
        return instance;
    }

    /**
     * A handler registered again replaces the earlier one.
     */
    public synchronized void register(ActionHandler handler) {
        if (handler == null)
            return;
        remove(handler);
        handlers.add(handler);
    }

    public synchronized void unregister(ActionHandler handler) {
        if (handler != null)
            remove(handler);
    }

    /**
     * Called once the app list is refreshed. The kept triggers stay armed only while the root app
     * has geo triggers enabled; otherwise they are dropped.
     */
    public synchronized void resumeTriggers() {
        // Once cleared, the handlers stay gone until they are registered again; enabling geo
        // triggers later does not bring them back.
        if (!ApplicationInstance.getRootInstance().getGeoTriggerEnabledState())
            handlers.clear();
        Log.d(TAG, "Armed triggers: " + handlers.size());
    }

    private void remove(ActionHandler handler) {
        Iterator<ActionHandler> iter = handlers.iterator();
        while (iter.hasNext()) {
            ActionHandler kept = iter.next();
            // The identifier comes from the handler passed in. One with a null identifier removes
            // only itself, while a non-null identifier removes every kept handler with an equal
            // one.
            if (kept == handler || (handler.identifier != null && handler.identifier.equals(kept.identifier)))
                iter.remove();
        }
    }
}
