/*
 * Palette map that records aliases: putting the same ColorPalette object under a new key links
 * that key to the first key holding it, so DisplayOptions.setPalette can update every alias
 * together.
 */
package com.lanmetra.thechurchapp.dataObjects;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Palettes by name. A palette put under a second name is an alias of the first name (JSON
 * <code>"{{colors:name}}"</code>); getTemplateMapping() gives each alias and its name.
 */
public class ColorPaletteMap extends LinkedHashMap<String, ColorPalette> {

    private final Map<String, String> templateMapping = new HashMap<>();

    @Override
    public ColorPalette put(String key, ColorPalette value) {
        // A key that is put again loses its old link and gets one again only if the new palette is
        // already held under another key.
        templateMapping.remove(key);
        if (value != null) {
            for (Map.Entry<String, ColorPalette> entry : entrySet()) {
                // Identity, not equals: after put("brand", p) and put("topBar", p), topBar links
                // to brand; if brand then gets another palette, put("x", p) finds topBar first and
                // still resolves x to brand.
                if (entry.getValue() == value && !entry.getKey().equals(key)) {
                    // an alias of an alias refers to the same name
                    String target = templateMapping.get(entry.getKey());
                    templateMapping.put(key, target != null ? target : entry.getKey());
                    break;
                }
            }
        }

        return super.put(key, value);
    }

    public Map<String, String> getTemplateMapping() {
        return templateMapping;
    }
}
