/*
 * Gson adapter for Boolean values. The factory builds an adapter only for types assignable to
 * Boolean and returns null for any other type, so Gson moves on to its other factories. Reading
 * turns a JSON null into a Java null rather than a default false, and writing emits null for a
 * null value.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A <code>com.google.gson.TypeAdapter</code> that
 * reads and writes <code>Boolean</code> values, including JSON nulls.
 *
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
			if (!Boolean.class.isAssignableFrom(typeToken.getRawType())) {
				return null;
			}

			return (TypeAdapter<T>) new BooleanTypeAdapter(gson, typeToken);
		}
	};

	private final Gson gson;
	private final TypeToken<?> typeToken;

	public BooleanTypeAdapter(Gson gson, TypeToken<?> typeToken) {
		this.gson = gson;
		this.typeToken = typeToken;
	}

	@Override
	public Boolean read(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}

		// Only real JSON booleans are accepted; nextBoolean throws if the next token is anything
		// else, such as the string "true".
		return new Boolean(reader.nextBoolean());
	}

	@Override
	public void write(JsonWriter writer, Boolean value) throws IOException {
		if (value != null) {
			writer.value(value.booleanValue());
		} else {
			writer.nullValue();
		}
	}
}
