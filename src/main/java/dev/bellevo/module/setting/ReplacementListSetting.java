/*
 * Keeps an ordered list of from/to pairs. save writes each pair as an object, in list order. load
 * reads the same shape back, also from a string holding that JSON, and hands the new list to set,
 * which stores an unmodifiable copy.
 */
package dev.bellevo.module.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Pairs of a name and what to show instead, stored as [{"from":…,"to":…}]. */
public final class ReplacementListSetting extends Setting<List<ReplacementListSetting.Replacement>> {
    public record Replacement(String from, String to) {}

    public ReplacementListSetting(String id, String name, String description) {
        super(id, name, description, List.of());
    }

    @Override
    public void set(List<Replacement> replacements) {
        value = List.copyOf(replacements);
    }

    @Override
    public JsonElement save() {
        JsonArray array = new JsonArray();
        // Entries keep their stored order, and pairs with the same from are all written.
        for (Replacement replacement : value) {
            JsonObject entry = new JsonObject();
            entry.addProperty("from", replacement.from());
            entry.addProperty("to", replacement.to());
            array.add(entry);
        }
        return array;
    }

    /** Takes the array itself or its JSON text. */
    @Override
    public void load(JsonElement json) {
        List<Replacement> list = new ArrayList<>();
        for (JsonElement element : json.isJsonPrimitive() ? JsonParser.parseString(json.getAsString()).getAsJsonArray() : json.getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            // A missing "from" or "to" makes get return null and the call throw. set runs only
            // after every entry is read, so one bad entry leaves the previous list untouched.
            list.add(new Replacement(entry.get("from").getAsString(), entry.get("to").getAsString()));
        }
        set(list);
    }
}
