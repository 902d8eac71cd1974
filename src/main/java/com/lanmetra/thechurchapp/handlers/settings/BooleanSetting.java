/*
 * Holds an on/off value that is uploaded as a JSON boolean, and is read when the feed's "type" is
 * "boolean".
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;

/**
 * An on/off setting, shown as a switch.
 */
public class BooleanSetting extends Setting {

    @Expose protected boolean value;

    public boolean getBooleanValue() {
        return value;
    }

    /**
     * Unlike StringSetting.setStringValue, this never sets changed, so a switch must also call
     * saveValue before its new state is uploaded.
     */
    public void setBooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public JsonElement getJsonValue() {
        return new JsonPrimitive(value);
    }
}
