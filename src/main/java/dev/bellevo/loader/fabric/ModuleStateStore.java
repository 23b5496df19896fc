/*
 * The remembered state of each catalog module, kept in config/bellevo/modules.json as one object
 * per module id: the user's on/off choice ("enabled"), its toggle key ("key") and, written by
 * ModuleSettingsStore, its stored settings ("settings"). What was never chosen falls back to the
 * catalog entry: "enabledByDefault" (false), "key" (-1, unbound), "toggleable" (true) and
 * "keyToggles" (true, and always false for a module that cannot be toggled). The file is read once,
 * on first use; a broken file is logged and started over. Every change rewrites the whole file.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

final class ModuleStateStore {
    private static JsonObject modules;

    private ModuleStateStore() {}

    static boolean enabled(JsonObject entry) {
        JsonObject stored = stored(entry);
        return stored.has("enabled") ? stored.get("enabled").getAsBoolean() : flag(entry, "enabledByDefault", false);
    }

    static void enabled(JsonObject entry, boolean value) throws IOException {
        stored(entry).addProperty("enabled", value);
        save();
    }

    static boolean toggleable(JsonObject entry) { return flag(entry, "toggleable", true); }

    static boolean keyToggles(JsonObject entry) { return toggleable(entry) && flag(entry, "keyToggles", true); }

    static int key(JsonObject entry) {
        JsonObject stored = stored(entry);
        return stored.has("key") ? stored.get("key").getAsInt() : entry.has("key") ? entry.get("key").getAsInt() : GLFW.GLFW_KEY_UNKNOWN;
    }

    static void key(JsonObject entry, int key) throws IOException {
        stored(entry).addProperty("key", key);
        save();
    }

    private static boolean flag(JsonObject entry, String name, boolean fallback) {
        return entry.has(name) ? entry.get(name).getAsBoolean() : fallback;
    }

    /** The stored object of the entry's module, created empty when it has none yet. */
    static JsonObject stored(JsonObject entry) {
        if (modules == null) {
            modules = new JsonObject();
            if (Files.isRegularFile(file())) try {
                modules = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            } catch (IOException | RuntimeException broken) {
                LoggerFactory.getLogger("BellevoLoader").warn("Could not read {}, starting over", file(), broken);
            }
        }
        String id = entry.get("id").getAsString();
        if (!modules.has(id)) modules.add(id, new JsonObject());
        return modules.getAsJsonObject(id);
    }

    static void save() throws IOException {
        Path file = file();
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling("modules.json.tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(modules), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bellevo").resolve("modules.json");
    }
}
