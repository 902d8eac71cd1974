/*
 * Gson adapter for java.util.Date. The factory builds it only for Date types and returns null
 * otherwise. Reading hands the JSON text to StringUtils.parseDate, and writing formats the date
 * with a fixed pattern whose seconds are followed by a time zone name. A JSON null and a null Date
 * map to each other both ways.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A <code>com.google.gson.TypeAdapter</code> that
 * deserializes JSON strings into a <code>java.util.Date</code> object.
 *
 */
public final class DateTypeAdapter extends TypeAdapter<Date> {
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
			if (!Date.class.isAssignableFrom(typeToken.getRawType())) {
				return null;
			}

			return (TypeAdapter<T>) new DateTypeAdapter(gson, typeToken);
		}
	};

	private final Gson gson;
	private final TypeToken<?> typeToken;

	public DateTypeAdapter(Gson gson, TypeToken<?> typeToken) {
		this.gson = gson;
		this.typeToken = typeToken;
	}

	@Override
	public Date read(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}

		// nextString also returns a JSON number as its text, so numbers reach parseDate too; a
		// boolean, array or object token makes it throw.
		Date data = StringUtils.parseDate("DateTypeAdapter",
				reader.nextString());

		return data;
	}

	@Override
	public void write(JsonWriter writer, Date value) throws IOException {
		if (value != null) {
			// A new formatter is built on each call, so no SimpleDateFormat state is shared
			// between threads; it uses the default locale and time zone.
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssz");
			String data = format.format(value);
			writer.value(data);
		} else {
			writer.nullValue();
		}
	}
}
