/*
 * Reads a JSON object into a ColorPaletteMap in two passes. First, every object-valued entry
 * becomes a ColorPalette. Second, any entry whose value is a colors template naming a palette
 * loaded in the first pass is mapped to that same palette. Writing reverses this: it uses the
 * map's template mapping to emit references in place of full palettes. A null is written as, and
 * read back as, null.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * A <code>com.google.gson.TypeAdapter</code> that reads and writes a
 * <code>com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap</code>.
 * Entries may be palette objects or <code>{{colors:id}}</code> references
 * to other entries of the map.
 *
 */
public class ColorPaletteMapTypeAdapter extends TypeAdapter<ColorPaletteMap> {
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
			// Returning null means this factory leaves every non-palette type to Gson's other
			// adapters.
			if (!ColorPaletteMap.class.isAssignableFrom(typeToken.getRawType())) {
				return null;
			}
			
			
	        TypeAdapter<T> delegateAdapter = gson.getDelegateAdapter(this, typeToken);
	        
			return (TypeAdapter<T>) new ColorPaletteMapTypeAdapter(gson, typeToken, (TypeAdapter<ColorPaletteMap>) delegateAdapter);
		}
	};

	private final Gson gson;
	private final TypeToken<?> typeToken;
	private final TypeAdapter<ColorPaletteMap> delegateAdapter;

	public ColorPaletteMapTypeAdapter(Gson gson, TypeToken<?> typeToken, TypeAdapter<ColorPaletteMap> adapter) {
		this.gson = gson;
		this.typeToken = typeToken;
		this.delegateAdapter = adapter;
	}

	@Override
	public ColorPaletteMap read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }
        
		JsonElement paletteElem = gson.getAdapter(JsonObject.class).read(reader);
		
		ColorPaletteMap colorPaletteMap = new ColorPaletteMap();
		JsonObject paletteMapJson = null;
		if (paletteElem.isJsonObject()) {
			paletteMapJson = paletteElem.getAsJsonObject();
		}
		
		// Palettes are parsed with a plain Gson that honours only @Expose fields and none of the
		// custom factories.
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson g = gsonBuilder.create();
        
        // Entries are filled only when the requested type is exactly ColorPaletteMap; a subclass
        // type yields an empty map.
        if (paletteMapJson != null && typeToken.getRawType() == ColorPaletteMap.class) {
			for (Map.Entry<String, JsonElement> entry : paletteMapJson.entrySet()) {
				// String values are skipped here and handled by the reference pass below.
				if (entry.getKey() instanceof String && entry.getValue() instanceof JsonObject) {
					ColorPalette colorPalette = g.fromJson((JsonObject)entry.getValue(), ColorPalette.class);
					colorPaletteMap.put(entry.getKey().toString(), colorPalette);
				}
			}
			// resolve entries that refer to another palette by id
			for (Map.Entry<String, JsonElement> entry : paletteMapJson.entrySet()) {
				String id = null;
				if (entry.getKey() instanceof String) {
					id = entry.getKey().toString();
				}
				// The value of entry id is read as a string and its key is extracted under the
				// colors template name. For example, if header holds {{colors:primary}} and
				// primary was loaded as an object, header is mapped to the same ColorPalette
				// instance, so a change to one shows in both. A reference to another reference
				// resolves only if that target entry was itself resolved earlier in iteration
				// order.
				String indirectId = StringUtils.extractTemplateKey(StringUtils.getString(paletteMapJson, id), "colors");
				if (StringUtils.isNotEmpty(indirectId) && colorPaletteMap.get(indirectId) != null) {
					colorPaletteMap.put(id, colorPaletteMap.get(indirectId));
				}
			}
		}
		
        return colorPaletteMap;
	}

	@Override
	public void write(JsonWriter writer, ColorPaletteMap value) throws IOException {
		if (value != null) {
			Map<String, String> templateMapping = value.getTemplateMapping();
			writer.beginObject();
			GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
			Gson g = gsonBuilder.create();
			for (Map.Entry<String, ColorPalette> entry : value.entrySet()) {
				String key = entry.getKey();
				try {
					writer.name(key);
					String templateKey = templateMapping.get(key);
					// An entry with a template key is written as a {{colors:key}} string rather
					// than a full object, so reading it back links it to the referenced palette
					// again.
					if (StringUtils.isNotEmpty(templateKey)) {
						writer.value(String.format("{{colors:%s}}", templateKey));
					} else {
						g.toJson(entry.getValue(), ColorPalette.class, writer);
					}
				} catch (Exception e) {}
			}
			writer.endObject();
		} else {
			writer.nullValue();
		}
	}

}
