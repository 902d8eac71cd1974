/*
 * A Gson TypeAdapterFactory that wraps the adapter Gson would otherwise choose. On read it first
 * takes the whole JSON value as a tree and then converts it, turning conversion errors into null.
 * On write it passes straight through.
 */
package com.lanmetra.util.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import java.io.IOException;

/**
 * Reads a value that does not fit its field's type (e.g. <code>""</code> or <code>[]</code>
 * where an object is expected) as null, like a JSON null, instead of failing the whole parse.
 * Handlers are left out, so a feed that does not fit its handler still fails.
 */
public class NullSafeTypeAdapterFactory {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Class<? super T> rawType = typeToken.getRawType();
            if (ActionHandler.class.isAssignableFrom(rawType) || JsonElement.class.isAssignableFrom(rawType)) {
                // Returning null tells Gson this factory does not handle the type, so the type
                // falls to the next factory. A JsonElement needs no conversion that could fail.
                return null;
            }

            // getDelegateAdapter skips this factory, so the wrapped adapter is the one Gson would
            // use without it and the wrapper never wraps itself.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // Reading the tree consumes the value fully before conversion. When conversion
                    // fails, the reader already sits past the value and the rest of the document
                    // still parses.
                    JsonElement element = elementAdapter.read(in);
                    try {
                        return delegate.fromJsonTree(element);
                    } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
                        return null;
                    }
                }
            };
        }
    };
}
