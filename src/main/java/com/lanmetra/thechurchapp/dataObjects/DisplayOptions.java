/*
 * Holds the display palettes and the steps that complete and check them: parseJson reads the setup
 * JSON, ensureBarPalettes and ensureThemePalette fill in missing palettes and colours, validate
 * clears bad colours, and setPalette replaces a palette together with its aliases. Names that
 * share a palette hold the same object, so a change made through one name shows under all of them.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ColorPaletteMapTypeAdapter;
import com.lanmetra.util.ColorUtil;

import java.util.Map;

/**
 * The app's display options from setup: its colour palettes by name under "colors"
 * (e.g. "brand", "topBar", "theme"), where a palette may refer to another one as
 * <code>"{{colors:brand}}"</code>.
 */
public class DisplayOptions {
    private static final String THEME = "theme";
    private static final String BRAND = "brand";
    private static final String TOP_BAR = "topBar";

    @Expose public ColorPaletteMap colors = new ColorPaletteMap();

    public enum Style {
        @SerializedName("list") List,
        @SerializedName("grid") Grid
    }

    public void parseJson(String json) {
        // Only @Expose fields are read, and the colors map is read through
        // ColorPaletteMapTypeAdapter.
        DisplayOptions parsed = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(ColorPaletteMapTypeAdapter.FACTORY).create()
                .fromJson(json, DisplayOptions.class);
        // Null input, or JSON without colors, keeps the current palettes instead of clearing them.
        if (parsed != null && parsed.colors != null) {
            this.colors = parsed.colors;
        }
    }

    public ColorPalette getPalette(String name) {
        return colors.get(name);
    }

    /**
     * Sets the palette, also under the names that refer to it.
     */
    public void setPalette(String name, ColorPalette palette) {
        // Every alias key gets the new palette object first, then the name itself.
        for (Map.Entry<String, String> alias : colors.getTemplateMapping().entrySet()) {
            if (name.equals(alias.getValue())) {
                colors.put(alias.getKey(), palette);
            }
        }
        colors.put(name, palette);
    }

    /**
     * Makes sure a "theme" palette exists with every colour set; missing colours get the light
     * defaults.
     */
    public void ensureThemePalette() {
        ColorPalette theme = colors.get(THEME);
        if (theme == null) {
            theme = new ColorPalette();
            // A new theme palette is stored under its own name; the defaults below then fill every
            // colour that is still null.
            colors.put(THEME, theme);
        }

        if (theme.primary == null) theme.primary = "#FFFFFF";
        if (theme.primaryAccent == null) theme.primaryAccent = "#212121";
        if (theme.secondaryAccent == null) theme.secondaryAccent = "#757575";
        if (theme.block == null) theme.block = "#E0E0E0";
    }

    /**
     * A missing top bar palette refers to the brand palette.
     */
    public void ensureBarPalettes() {
        if (colors.get(TOP_BAR) == null && colors.get(BRAND) != null) {
            // The brand object itself is stored, so topBar becomes an alias of brand, and later
            // changes to that object show under both names.
            colors.put(TOP_BAR, colors.get(BRAND));
        }
    }

    /**
     * Drops colours that are not valid hex colours; the theme palette gets its defaults back.
     */
    public void validate() {
        // Every palette object is checked, once for each name that holds it; an invalid colour
        // becomes null.
        for (ColorPalette palette : colors.values()) {
            if (palette == null) {
                continue;
            }
            palette.primary = validColor(palette.primary);
            palette.primaryAccent = validColor(palette.primaryAccent);
            palette.secondaryAccent = validColor(palette.secondaryAccent);
            palette.block = validColor(palette.block);
        }

        // Only an existing theme palette gets its defaults back; a missing one stays missing here.
        if (colors.get(THEME) != null) {
            ensureThemePalette();
        }
    }

    private static String validColor(String hex) {
        // Null stays null, and a string that ColorUtil.isValidColor rejects also becomes null.
        return (hex != null && ColorUtil.isValidColor(hex)) ? hex : null;
    }
}
