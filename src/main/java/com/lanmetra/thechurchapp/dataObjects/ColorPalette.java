/*
 * Holds one palette's four hex colours; only @Expose fields are read by the DisplayOptions Gson
 * parser.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * A set of hex colours ("#RRGGBB" or "#AARRGGBB").
 */
public class ColorPalette {
    @Expose public String primary;
    @Expose public String primaryAccent;
    @Expose public String secondaryAccent;
    @Expose public String block;
}
