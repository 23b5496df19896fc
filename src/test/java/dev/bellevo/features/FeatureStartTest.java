/*
 * Starts the mod in a temp game folder, then walks the bundled catalog. For each entry whose
 * entrypoint lies in the features package, the module is built with its no-argument constructor.
 * Its stored values are then checked against the entry's settingDefinitions: the same count, the
 * same defaults once both are normalized, and, for mode settings, the same choices in the same
 * order.
 */
package dev.bellevo.features;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.runtime.SettingValues;
import dev.bellevo.module.setting.ModeSetting;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the feature modules start from the bundled catalog. */
class FeatureStartTest {
    @TempDir static Path game;

    @BeforeAll
    static void start() throws Exception {
        Features.startMod(game);
    }

    /** A stored value reaches a module only where its catalog entry and the module name the same setting alike. */
    @Test
    void everyFeatureModuleDeclaresTheSettingsItsCatalogEntryDefines() throws Exception {
        for (JsonElement value : TestGame.catalog()) {
            JsonObject entry = value.getAsJsonObject();
            String entrypoint = entry.get("entrypoint").getAsString();
            if (!entrypoint.startsWith("dev.bellevo.features."))
                continue;
            // Entries whose class is not a FabricModule are skipped. A class that cannot be found
            // or built makes the test error out.
            if (!(Class.forName(entrypoint).getConstructor().newInstance() instanceof FabricModule module)) continue;
            Map<String, String> values = module.values();
            // The count check catches settings that a module declares but its catalog entry does
            // not define.
            assertEquals(entry.getAsJsonArray("settingDefinitions").size(), values.size(), entrypoint);
            for (JsonElement element : entry.getAsJsonArray("settingDefinitions")) {
                JsonObject definition = element.getAsJsonObject();
                String id = definition.get("id").getAsString();
                JsonElement fallback = definition.get("default");
                // A primitive default is compared by its string form, an array or object default
                // by its JSON text. Both sides go through SettingValues.normalize, and a setting
                // the module lacks reaches it as null.
                assertEquals(SettingValues.normalize(definition, fallback.isJsonPrimitive() ? fallback.getAsString() : fallback.toString()),
                        SettingValues.normalize(definition, values.get(id)), entrypoint + " " + id);
                // The choices are compared as lists, so the order of the modes must match the
                // catalog's order.
                if (module.setting(id) instanceof ModeSetting mode)
                    assertEquals(definition.getAsJsonArray("choices").asList().stream().map(JsonElement::getAsString).toList(), mode.modes(), id);
            }
        }
    }
}
