/*
 * Keeps an ordered list of names. set stores an unmodifiable copy of the list. load rebuilds the
 * list from JSON, either an array or a string holding array text, and hands it to set.
 */
package dev.bellevo.module.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** A list of player names, stored as a JSON array of strings. */
public final class NameListSetting extends Setting<List<String>> {
    public NameListSetting(String id, String name, String description) {
        super(id, name, description, List.of());
    }

    public List<String> names() {
        return value;
    }

    @Override
    public void set(List<String> names) {
        value = List.copyOf(names);
    }

    public String placeholder() {
        return "";
    }

    @Override
    public JsonElement save() {
        JsonArray array = new JsonArray();
        value.forEach(array::add);
        return array;
    }

    /** Takes the array itself or its JSON text. */
    @Override
    public void load(JsonElement json) {
        List<String> names = new ArrayList<>();
        // A string primitive is parsed as JSON text first. A nested array or object element makes
        // getAsString throw, and set runs only after the loop, so the old list stays.
        for (JsonElement element : json.isJsonPrimitive() ? JsonParser.parseString(json.getAsString()).getAsJsonArray() : json.getAsJsonArray()) {
            names.add(element.getAsString());
        }
        set(names);
    }
}
