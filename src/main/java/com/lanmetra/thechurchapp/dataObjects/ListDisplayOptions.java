/*
 * Display settings for a list, read from JSON with List style and empty item options as defaults.
 * validate must run after reading to replace nulls and unset numbers.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * How a list shows its items: as rows or as a grid of cells at most itemOptions.maxWidth wide.
 */
public class ListDisplayOptions {

    @Expose public DisplayOptions.Style style = DisplayOptions.Style.List;

    @Expose public ItemOptions itemOptions = new ItemOptions();

    public static class ItemOptions {
        /** Largest item width in dp; 0 is the full width. */
        @Expose public float maxWidth;
        /** Width divided by height. */
        @Expose public float aspectRatio;
    }

    /**
     * Fills what is not set: a grid cell is at most 160dp wide, and items are square.
     */
    public void validate() {
        if (style == null) style = DisplayOptions.Style.List;
        if (itemOptions == null) itemOptions = new ItemOptions();
        // Only a grid gets the 160dp default; a list keeps 0, meaning full width. Values at or
        // below 0 count as unset, so a grid with -5 becomes 160.
        if (itemOptions.maxWidth <= 0 && style == DisplayOptions.Style.Grid) itemOptions.maxWidth = 160f;
        if (itemOptions.aspectRatio <= 0) itemOptions.aspectRatio = 1f;
    }
}
