/*
 * Gives Gson an adapter that takes over SharingData. Reading parses the value into a JsonElement,
 * makes a ShareHandler for each share action object and passes it to
 * SharingData.loadFromShareHandler. Writing is left to the adapter Gson would use without this
 * factory.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.util.SharingData;

import java.io.IOException;

/**
 * Parse-only adapters: fills {@link SharingData} (whose fields are not exposed) from an
 * "actionSheet" of share actions, e.g.
 * <code>[{"style":"default","body":"...","url":"..."},{"style":"html","body":"..."}]</code>.
 */
public class ParseFactory {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Every other type returns null, so Gson asks the next factory.
            if (!SharingData.class.isAssignableFrom(typeToken.getRawType())) {
                return null;
            }

            // getDelegateAdapter skips this factory, so write goes to the next adapter for
            // SharingData instead of calling back into itself.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            return (TypeAdapter<T>) new TypeAdapter<SharingData>() {
                @Override
                public void write(JsonWriter out, SharingData value) throws IOException {
                    delegate.write(out, (T) value);
                }

                @Override
                public SharingData read(JsonReader in) throws IOException {
                    JsonElement element = elementAdapter.read(in);
                    if (element == null || element.isJsonNull()) {
                        // A JSON null gives a null SharingData, not an empty one.
                        return null;
                    }

                    // An empty array still returns a non-null SharingData on which no action was
                    // loaded.
                    SharingData sharingData = new SharingData();
                    if (element.isJsonArray()) {
                        // Each array element is one share action, loaded in order into the same
                        // SharingData; a single object counts as one action.
                        for (JsonElement action : element.getAsJsonArray()) {
                            loadShareAction(sharingData, action);
                        }
                    } else {
                        loadShareAction(sharingData, element);
                    }

                    return sharingData;
                }
            };
        }
    };

    private static void loadShareAction(SharingData sharingData, JsonElement action) {
        // Strings, numbers and nulls in the list are skipped without error.
        if (!action.isJsonObject()) {
            return;
        }

        ShareHandler shareHandler = new ShareHandler();
        shareHandler.createGsonBuilder().create().fromJson(action, ShareHandler.class);
        sharingData.loadFromShareHandler(shareHandler);
    }
}
