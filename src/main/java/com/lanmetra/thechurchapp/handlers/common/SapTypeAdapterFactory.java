/*
 * Gson factory with two jobs. Uri values are read and written as plain strings. Every
 * ActionHandler is written through a Gson built by that handler's own createGsonBuilder, using the
 * runtime class rather than the declared one. Reading a handler is passed unchanged to the adapter
 * Gson would have used without this factory.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes handlers with the exposed fields of their own class, through their own Gson (plus
 * <code>"type":"content"</code> for content handlers), so ActionHandler.CreateHandler reads them
 * back as the same kind.
 * Reads and writes <code>android.net.Uri</code> values as strings.
 */
public class SapTypeAdapterFactory {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> typeToken) {
            Class<? super T> rawType = typeToken.getRawType();
            // Uri is checked first because it is not an ActionHandler; every Uri subclass shares
            // the one stateless adapter.
            if (Uri.class.isAssignableFrom(rawType)) {
                return (TypeAdapter<T>) URI_ADAPTER;
            }

            if (!ActionHandler.class.isAssignableFrom(rawType)) {
                return null;
            }

            final TypeAdapterFactory factory = this;
            // Taken once per declared type, skipping this factory; read uses only this adapter.
            final TypeAdapter<T> declaredAdapter = gson.getDelegateAdapter(this, typeToken);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }

                    // the handler's own Gson has the adapters of its fields (images, dates, ...)
                    Gson handlerGson = ((ActionHandler) value).createGsonBuilder().create();
                    // Looking up the runtime class means a subclass stored in a base-type field
                    // writes all of its own exposed fields, not just the base ones.
                    TypeAdapter<Object> runtimeAdapter = (TypeAdapter<Object>) handlerGson.getDelegateAdapter(factory, TypeToken.get(value.getClass()));
                    JsonElement json = runtimeAdapter.toJsonTree(value);
                    if (value instanceof ContentHandler && json.isJsonObject()) {
                        // addProperty replaces any type property the handler already wrote.
                        json.getAsJsonObject().addProperty("type", "content");
                    }
                    // The finished tree is written into the same stream through the outer Gson's
                    // JsonElement adapter.
                    elementAdapter.write(out, json);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    return declaredAdapter.read(in);
                }
            };
        }
    };

    private static final TypeAdapter<Uri> URI_ADAPTER = new TypeAdapter<Uri>() {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.toString());
            }
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                // The null token is consumed so that the reader moves past it before returning.
                in.nextNull();
                return null;
            }

            // nextString also accepts a number token and returns its text.
            return Uri.parse(in.nextString());
        }
    };
}
