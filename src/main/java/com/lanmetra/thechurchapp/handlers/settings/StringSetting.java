/*
 * Holds a text value and sends it as a JSON string. Unlike BooleanSetting, its setter flags a real
 * change by itself, so text fields need no separate saveValue call.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;

/**
 * A text setting, shown as a text field.
 */
public class StringSetting extends Setting {

    @Expose protected String value;

    public String getStringValue() {
        return value;
    }

    /**
     * Text is typed straight into the setting, so a new value is also marked for the upload.
     */
    public void setStringValue(String value) {
        // The comparison is null-safe: null to "a" flags a change, "a" to "a" does not, and "a" to
        // null does.
        if (value == null ? this.value != null : !value.equals(this.value)) {
            changed = true;
        }
        this.value = value;
    }

    @Override
    public JsonElement getJsonValue() {
        // A never-set or cleared text goes up as JSON null rather than an empty string.
        return value != null ? new JsonPrimitive(value) : JsonNull.INSTANCE;
    }
}
