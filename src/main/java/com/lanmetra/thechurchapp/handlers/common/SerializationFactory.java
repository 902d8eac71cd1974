/*
 * Lets Gson read fields declared as one of the three base handler types as the subclass their JSON
 * names. read parses the value into a tree and builds the handler with createHandler.
 * createHandler asks ActionHandler.CreateHandler for the subclass and runs the handler's own Gson
 * over the object with this factory registered again, so nested handler fields go through the same
 * path. Writing is left to the normal adapter.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads fields declared as a handler base type (ActionHandler, NavigationHandler or
 * ContentHandler) as the subclass their JSON names, e.g. the items of
 * <code>ArrayList&lt;ActionHandler&gt; actions</code>.
 */
public class SerializationFactory {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> typeToken) {
            final Class<? super T> rawType = typeToken.getRawType();
            // Concrete handler classes are left alone: the handler being parsed is one of them.
            if (rawType != ActionHandler.class && rawType != NavigationHandler.class
                    && rawType != ContentHandler.class) {
                // Returning null lets every other type, including the concrete handler classes,
                // use its usual adapter.
                return null;
            }

            // getDelegateAdapter skips this factory, so write does not loop back into it.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    JsonElement element = elementAdapter.read(in);
                    if (element == null || !element.isJsonObject()) {
                        // Arrays, strings and nulls where a handler is expected become null
                        // instead of an error.
                        return null;
                    }

                    // When the JSON names no known handler, createHandler returns null and
                    // isInstance(null) is false, so the field ends up null.
                    ActionHandler handler = createHandler(element.getAsJsonObject());
                    // e.g. a content handler where a navigation handler is declared
                    return rawType.isInstance(handler) ? (T) handler : null;
                }
            };
        }
    };

    /**
     * Creates the handler the JSON object names and fills it from the object, the way
     * ActionHandler.CreateHandler(String) does. Null when no handler fits.
     */
    public static ActionHandler createHandler(JsonObject data) {
        ActionHandler handler = ActionHandler.CreateHandler(data);
        if (handler != null) {
            // The Gson built here registers FACTORY again, so handler fields inside this handler
            // are read by the same rule.
            handler.createGsonBuilder().registerTypeAdapterFactory(FACTORY).create()
                    .fromJson(data, handler.getClass());
        }

        return handler;
    }
}
