/*
 * Reads one settings row with Gson. createGsonBuilder configures a builder that fills this
 * existing object and uses Setting.DESERIALIZER for its setting fields. commonSetup then derives a
 * missing style and makes setting and settings agree. Whatever shows the row picks its layout from
 * style and reads setting or settings to match. getOptimalKey turns the inherited image lookup
 * into a cache key string.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ImageTypeAdapterFactory;
import com.lanmetra.thechurchapp.handlers.common.SerializationFactory;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the settings screen. Its style picks the row layout: a header, text fields (one per
 * setting in settings), a switch (setting) or a link to another screen (action).
 */
public class SettingsRow extends TableRow {

    public enum RowStyle {
        @SerializedName("none") NONE,
        @SerializedName("header") HEADER,
        @SerializedName("textInput") TEXT_INPUT,
        @SerializedName("switch") SWITCH,
        @SerializedName("navigation") NAVIGATION
    }

    /**
     * Stays NONE when the feed has no "style"; commonSetup may then change it to NAVIGATION.
     */
    @Expose public RowStyle style = RowStyle.NONE;

    /**
     * When set, the second line shows the app constant of this key instead of alt.
     */
    @Expose public String sapPropertyKey;

    /**
     * The value a switch row edits; commonSetup fills it with the first entry of settings when
     * only the list is given.
     */
    @Expose public Setting setting;

    /**
     * Text rows can hold several settings; SettingsHandler.uploadSettings reads this list for
     * every row.
     */
    @Expose public List<Setting> settings;

    public SettingsRow() {
    }

    /**
     * The cache key of the row image closest to the given size (the image URL, which the cache
     * manifest uses as key), or null when the row has no images.
     */
    public String getOptimalKey(int width, int height, String type) {
        // A null type is passed through unchanged to the inherited lookup.
        URL url = getOptimalUrl(width, height, type);
        return url != null ? url.toString() : null;
    }

    /**
     * Fills this row in place: the instance creator returns the row itself. Settings are read as
     * the subclass their "type" names, and the action as the handler it names.
     */
    public GsonBuilder createGsonBuilder() {
        // Captured in a final local so the anonymous instance creator can hand back this same
        // object.
        final SettingsRow row = this;

        // Only @Expose fields are read, so changed and other plain fields stay as they are.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(SerializationFactory.FACTORY)
                .registerTypeAdapterFactory(ImageTypeAdapterFactory.FACTORY)
                .registerTypeAdapter(Setting.class, Setting.DESERIALIZER)
                .registerTypeAdapter(getClass(), new InstanceCreator<SettingsRow>() {
                    @Override
                    public SettingsRow createInstance(Type type) {
                        return row;
                    }
                });
    }

    /**
     * Runs after the row is read. A row with an action and no style is a navigation row; a single
     * setting and the settings list stand for each other.
     */
    public void commonSetup() {
        // Example: a null style with an action becomes NAVIGATION, a null style without one
        // becomes NONE, and NONE with an action becomes NAVIGATION; any explicit style other than
        // NONE is kept.
        if (style == null || (style == RowStyle.NONE && handler != null)) {
            style = handler != null ? RowStyle.NAVIGATION : RowStyle.NONE;
        }

        // Example: settings [a, b] with no setting gives setting a; setting s with no list gives
        // settings [s]; when both are present, or the list is empty and setting is null, nothing
        // changes.
        if (setting == null && settings != null && !settings.isEmpty()) {
            setting = settings.get(0);
        } else if (setting != null && settings == null) {
            settings = new ArrayList<>();
            settings.add(setting);
        }
    }
}
