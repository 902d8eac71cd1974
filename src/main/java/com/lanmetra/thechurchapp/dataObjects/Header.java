/*
 * Plain data for a screen header, filled from JSON: the tint colour is read from the key
 * "tintColor" and the style from the lowercase names "icon" and "title".
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The header of a screen: its title, tint colour and style. Read from the structure XML and
 * from the "header" object of a handler's JSON.
 */
public class Header {

    @Expose public String title;

    @Expose @SerializedName("tintColor") public String tintColorHex;

    @Expose public HeaderStyle style;

    public enum HeaderStyle {
        @SerializedName("icon") ICON,
        @SerializedName("title") TITLE
    }
}
