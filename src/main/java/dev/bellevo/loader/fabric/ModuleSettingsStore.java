/*
 * The stored settings of each catalog module, as the strings SettingValues produces, kept beside
 * the module's state in ModuleStateStore's file. read gives every setting the entry declares: the
 * stored value while its definition still accepts it, otherwise the definition's "default".
 * save checks each value against its definition first and stores nothing when one fails; the
 * IllegalArgumentException then names that setting.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bellevo.loader.runtime.SettingValues;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class ModuleSettingsStore {
    private ModuleSettingsStore() {}

    static Map<String, String> read(JsonObject entry) {
        JsonObject stored = ModuleStateStore.stored(entry).has("settings") ? ModuleStateStore.stored(entry).getAsJsonObject("settings") : new JsonObject();
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (entry.has("settingDefinitions")) for (JsonElement value : entry.getAsJsonArray("settingDefinitions")) {
            JsonObject definition = value.getAsJsonObject();
            String id = definition.get("id").getAsString();
            String saved = stored.has(id) ? stored.get(id).getAsString() : null;
            JsonElement fallback = definition.get("default");
            values.put(id, saved != null && SettingValues.accepts(definition, saved) ? saved
                    : fallback.isJsonPrimitive() ? fallback.getAsString() : fallback.toString());
        }
        return values;
    }

    static void save(JsonObject entry, Map<String, String> values) throws IOException {
        JsonObject settings = new JsonObject();
        if (entry.has("settingDefinitions")) for (JsonElement value : entry.getAsJsonArray("settingDefinitions")) {
            JsonObject definition = value.getAsJsonObject();
            String id = definition.get("id").getAsString();
            if (!values.containsKey(id)) continue;
            try {
                settings.addProperty(id, SettingValues.normalize(definition, values.get(id)));
            } catch (RuntimeException invalid) {
                throw new IllegalArgumentException(definition.get("name").getAsString(), invalid);
            }
        }
        ModuleStateStore.stored(entry).add("settings", settings);
        ModuleStateStore.save();
    }

    /** Whether the plain settings screen can edit the definition: a known kind, not hidden. */
    static boolean editable(JsonObject definition) {
        return SettingValues.supported(definition) && !(definition.has("hidden") && definition.get("hidden").getAsBoolean());
    }
}
