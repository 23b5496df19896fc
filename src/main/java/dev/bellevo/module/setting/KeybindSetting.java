/*
 * Keeps one key code for a module; save writes it as a JSON number and load parses its text form,
 * so "65" loads too.
 */
package dev.bellevo.module.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** A GLFW key code, -1 when unbound. */
public final class KeybindSetting extends Setting<Integer> {
    public KeybindSetting(String id, String name, String description) {
        super(id, name, description, -1);
    }

    public int key() {
        return value;
    }

    public boolean matches(int key) {
        // The -1 test keeps an unbound setting from matching a caller that passes -1.
        return value != -1 && value == key;
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    public void load(JsonElement json) {
        set(Integer.parseInt(json.getAsString()));
    }
}
