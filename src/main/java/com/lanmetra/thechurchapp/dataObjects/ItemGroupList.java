/*
 * Stores detail rows as a list of groups, each a list of ButtonItem; adding to a group index
 * creates any empty groups before it. getItems and hasItems only read and never create groups.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.ButtonItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups of detail rows, in JSON an array of arrays of items.
 */
public class ItemGroupList extends ArrayList<List<ButtonItem>> {

    public ItemGroupList() {
        super();
    }

    /**
     * Inserts the item at the position in the group (at the end when the position is past it),
     * creating the groups up to it as needed.
     */
    public void addItem(int group, int position, ButtonItem item) {
        List<ButtonItem> items = ensureGroup(group);
        // Clamps the index into the group: for a group of 2 items, position 5 inserts at 2 and
        // position -1 at 0.
        items.add(Math.max(0, Math.min(position, items.size())), item);
    }

    public void addItem(int group, ButtonItem item) {
        ensureGroup(group).add(item);
    }

    /**
     * Returns null for a group that does not exist.
     */
    public List<ButtonItem> getItems(int group) {
        return (group >= 0 && group < size()) ? get(group) : null;
    }

    public boolean hasItems() {
        for (int group = 0; group < size(); group++) {
            if (hasItems(group)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasItems(int group) {
        List<ButtonItem> items = getItems(group);
        return items != null && !items.isEmpty();
    }

    /**
     * The group index must not be negative, because then the loop adds nothing and get throws. A
     * null slot is replaced by an empty list, so callers always receive a list.
     */
    private List<ButtonItem> ensureGroup(int group) {
        while (size() <= group) {
            add(new ArrayList<ButtonItem>());
        }
        if (get(group) == null) {
            set(group, new ArrayList<ButtonItem>());
        }

        return get(group);
    }
}
