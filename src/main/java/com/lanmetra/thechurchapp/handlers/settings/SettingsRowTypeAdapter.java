package com.lanmetra.thechurchapp.handlers.settings;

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

import java.io.IOException;

public class SettingsRowTypeAdapter extends TypeAdapter {

	// Gson instance and super-type for this TypeAdapter
	private final Gson gson;
	@SuppressWarnings("unused")
	private final TypeToken<?> typeToken;
	
	/**
	 * Returns null for types that are not SettingsRow or one of its subclasses, so Gson falls
	 * through to its other factories.
	 */
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> rawType = type.getRawType();
			if (!SettingsRow.class.isAssignableFrom(rawType)) {
				return null;
			}
			return (TypeAdapter<T>) new SettingsRowTypeAdapter(gson, type);
		}
	};
	
	public SettingsRowTypeAdapter(Gson gson, TypeToken<?> type) {
		this.gson = gson;
		this.typeToken = type;
	}

	@Override
	public void write(JsonWriter out, Object value) {
		writeRow(out, (SettingsRow)value);
	}
	
	public void writeRow(JsonWriter out, SettingsRow value) {
	}

	@Override
	public Object read(JsonReader in) throws IOException {
		return readRow(in);
	}
	
	public SettingsRow readRow(JsonReader in) throws IOException {

		// A null value reads as a null row
		final JsonToken tok = in.peek();
		// The null token is consumed so the reader moves past it.
		if(tok == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		
		// Read the raw json datas
        JsonElement jsonElement = gson.getAdapter(JsonObject.class).read(in);
		JsonObject jsonObject = (JsonObject)jsonElement;
		
		// Now we need to turn this raw row json, into an actual row object (the properties will be empty)
		SettingsRow row = new SettingsRow();
		
        // Deserialize the datas using the gson builder in our settings item
        GsonBuilder gsonBuilder = row.createGsonBuilder();
        // A Gson built from the row's own builder is used here, not the outer instance. Its
        // instance creator returns row, so the values are read into row itself.
        Gson gson = gsonBuilder.create();
        gson.fromJson(jsonObject, row.getClass());

		// Runs on every non-null row before it is returned.
		row.commonSetup();
		
		return row;
		
	}
	
}
