/*
 * A true/false setting kept as a JSON boolean. enabled reads the current value, toggle flips it
 * through set, and load accepts only the exact text true or false.
 */
package dev.bellevo.module.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class BooleanSetting extends Setting<Boolean> {
    public BooleanSetting(String id, String name, String description, boolean value) {
        super(id, name, description, value);
    }

    public boolean enabled() {
        return value;
    }

    public void toggle() {
        set(!value);
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    public void load(JsonElement json) {
        // A string "true" or "false" (as stored) reads like a JSON boolean.
        String text = json.getAsString();
        // The exact match rejects text such as "TRUE", which Boolean.parseBoolean alone would read
        // as true, and "yes", which it would read as false.
        if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException("Boolean setting");
        set(Boolean.parseBoolean(text));
    }
}
