/*
 * Parses the entries of the settings feed and marks which ones need uploading. DESERIALIZER
 * inspects each entry's "type" and hands the same JSON back to Gson as either BooleanSetting or
 * StringSetting. The subclasses hold the value and turn it into JSON through getJsonValue. The
 * changed flag ties edits to SettingsHandler.uploadSettings: saveValue or
 * StringSetting.setStringValue set it, and the upload reads it and clears it.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * One value of the settings feed, sent back under its key. The JSON "type" picks the subclass:
 * "boolean" for a BooleanSetting, anything else for a StringSetting.
 */
public class Setting {

    /**
     * Read from the "feature" key; a value outside these names leaves the field at its NONE
     * default only if the key is absent.
     */
    public enum FeatureType {
        @SerializedName("none") NONE,
        /** The master switch (push notifications): the other rows are live only while it is on. */
        @SerializedName("master") MASTER,
        /** Shows the location permission; only the system settings change it. */
        @SerializedName("location") LOCATION
    }

    /**
     * Reads a Setting as the subclass its "type" names.
     */
    public static final JsonDeserializer<Setting> DESERIALIZER = new JsonDeserializer<Setting>() {
        @Override
        public Setting deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A JSON null or a non-object entry yields a null Setting, which SettingsHandler and
            // SettingsRow skip by null checks.
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            // Any other type string, or no "type" key at all, reads as text: {"type":"boolean"}
            // gives a BooleanSetting, {"type":"text"} or {} a StringSetting.
            boolean isBoolean = object.has("type") && "boolean".equals(object.get("type").getAsString());
            // Gson's registerTypeAdapter binds to the exact Setting class, so asking the context
            // for a subclass goes to Gson's reflective reader and does not loop back here.
            return context.deserialize(json, isBoolean ? BooleanSetting.class : StringSetting.class);
        }
    };

    @Expose public String type;

    @Expose public String key;

    /**
     * The initializer gives NONE when the feed has no "feature" key, because Gson builds settings
     * through the class's no-argument constructor.
     */
    @Expose @SerializedName("feature") public FeatureType featureType = FeatureType.NONE;

    /**
     * The app the setting belongs to (the master switch: the app whose pushes it turns on).
     */
    @Expose public String appKey;

    /**
     * Set by saveValue; SettingsHandler.uploadSettings sends the value and clears it.
     */
    public boolean changed = false;

    /**
     * A location setting follows the permission, so its value can't be saved here.
     */
    public boolean canSaveValue() {
        // Every other feature type, NONE and MASTER included, may be saved.
        return featureType != FeatureType.LOCATION;
    }

    /**
     * Marks the value for the next upload.
     */
    public void saveValue() {
        changed = true;
    }

    /**
     * The value as it is uploaded.
     */
    public JsonElement getJsonValue() {
        // The base class has no value of its own, so an entry with no subclass value uploads as
        // JSON null.
        return JsonNull.INSTANCE;
    }
}
