/*
 * Gives Gson an adapter for ImageSet through FACTORY. Reading parses the value into a JsonElement
 * tree first, then turns a single value or an array into ImageSet items. Writing builds the array
 * back from the items. Each item keeps only one size, so a written image carries it as "width"
 * alone, and the reader takes that back as the larger side.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.net.URL;

/**
 * Reads and writes an {@link ImageSet} as an array of
 * <code>{"url": ..., "width": ..., "height": ..., "type": ...}</code> objects; the larger of width
 * and height is the size. A plain URL string, alone or in the array, is an image of unknown size.
 */
public class ImageTypeAdapterFactory {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Returning null tells Gson this factory does not handle the type, so every other type
            // falls through to the next factory.
            if (!ImageSet.class.isAssignableFrom(typeToken.getRawType())) {
                return null;
            }

            // The JsonElement adapter lets read take the whole value as a tree and then decide
            // whether it is an array, an object or a string.
            return (TypeAdapter<T>) new ImageSetAdapter(gson.getAdapter(JsonElement.class));
        }
    };

    private static class ImageSetAdapter extends TypeAdapter<ImageSet> {
        private final TypeAdapter<JsonElement> elementAdapter;

        ImageSetAdapter(TypeAdapter<JsonElement> elementAdapter) {
            this.elementAdapter = elementAdapter;
        }

        @Override
        public void write(JsonWriter out, ImageSet value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }

            // An ImageSet with no items is written as [] rather than as null.
            JsonArray array = new JsonArray();
            for (ImageSet.Item item : value.items) {
                JsonObject image = new JsonObject();
                image.addProperty("url", item.url != null ? item.url.toString() : null);
                // Only the one size is stored, under width, and read takes max(width, height) with
                // a missing height as 0; e.g. size 640 writes width 640 and reads back as max(640,
                // 0) = 640.
                image.addProperty("width", item.size);
                if (item.type != null) {
                    image.addProperty("type", item.type);
                }
                array.add(image);
            }
            elementAdapter.write(out, array);
        }

        @Override
        public ImageSet read(JsonReader in) throws IOException {
            JsonElement element = elementAdapter.read(in);
            // A JSON null gives a null ImageSet, not an empty one.
            if (element == null || element.isJsonNull()) {
                return null;
            }

            ImageSet imageSet = new ImageSet();
            if (element.isJsonArray()) {
                for (JsonElement image : element.getAsJsonArray()) {
                    addImage(imageSet, image);
                }
            } else {
                // A lone string or object is read as a set holding one image.
                addImage(imageSet, element);
            }

            return imageSet;
        }

        private static void addImage(ImageSet imageSet, JsonElement image) {
            String urlString = null;
            int size = 0;
            String type = null;
            if (image.isJsonPrimitive()) {
                // A bare primitive is taken as the URL text, and its size stays 0, meaning
                // unknown.
                urlString = image.getAsString();
            } else if (image.isJsonObject()) {
                JsonObject obj = image.getAsJsonObject();
                urlString = StringUtils.getString(obj, "url");
                // Either side may be absent and counts as 0; e.g. width 800 with height 600 gives
                // 800, and height 600 alone gives 600.
                size = Math.max(getInt(obj, "width"), getInt(obj, "height"));
                type = StringUtils.getString(obj, "type");
            }

            URL url = urlString != null ? NetUtil.toUrl(urlString) : null;
            // An entry with no URL, or one NetUtil.toUrl turns into null, is skipped, so the
            // returned set may hold no items.
            if (url != null) {
                imageSet.addItem(url, size, type);
            }
        }

        private static int getInt(JsonObject obj, String key) {
            JsonElement value = obj.get(key);
            // Objects, arrays and JSON null count as 0, but a primitive that is not a number makes
            // getAsInt throw.
            return (value != null && value.isJsonPrimitive()) ? value.getAsInt() : 0;
        }
    }
}
