/*
 * Where each world's spider rests, kept in one JSON file: per world key (a digest of the save or
 * server), the dimension the spider is in and the spider's place, facing and whether it is on the
 * ground. Saving writes a temporary file and moves it over the old one.
 */
package dev.bellevo.features.skins3d;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Keeps every world's entry in one in-memory map that world() fills on demand, load() fills from
 * the file and save() writes out whole. Callers get a WorldSkin and change its key or spider in
 * place, so nothing reaches disk until save() runs. load() merges into the map instead of
 * replacing it, so entries made before loading stay.
 */
final class SkinStore {
    private final Path file;
    private final Map<String, WorldSkin> worlds = new HashMap<>();

    SkinStore(Path file) {
        this.file = file;
    }

    static final class WorldSkin {
        String key = "";
        @Nullable SpiderEntity spider;
    }

    /**
     * Repeated calls with one key return the same object; a new entry has an empty key and no
     * spider, and is saved like any other.
     */
    WorldSkin world(String key) {
        return worlds.computeIfAbsent(key, unused -> new WorldSkin());
    }

    void load() throws IOException {
        // With no file the map is left as it is.
        if (!Files.exists(file)) return;
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        for (String world : root.keySet()) {
            JsonObject entry = root.getAsJsonObject(world);
            WorldSkin skin = world(world);
            skin.key = entry.get("key").getAsString();
            if (entry.has("spider")) {
                JsonObject spider = entry.getAsJsonObject("spider");
                // The spider comes back at rest with zero motion, pitch and roll, so its first
                // tick only pulls it down by gravity.
                skin.spider = new SpiderEntity(spider.get("x").getAsDouble(), spider.get("y").getAsDouble(), spider.get("z").getAsDouble(), 0, 0, 0, spider.get("yaw").getAsFloat());
                skin.spider.grounded = spider.get("grounded").getAsBoolean();
            }
        }
    }

    void save() throws IOException {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, WorldSkin> world : worlds.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("key", world.getValue().key);
            SpiderEntity spider = world.getValue().spider;
            if (spider != null) {
                JsonObject place = new JsonObject();
                place.addProperty("x", spider.posX);
                place.addProperty("y", spider.posY);
                place.addProperty("z", spider.posZ);
                place.addProperty("yaw", spider.yaw);
                place.addProperty("grounded", spider.grounded);
                entry.add("spider", place);
            }
            root.add(world.getKey(), entry);
        }
        Files.createDirectories(file.getParent());
        // The temporary file sits beside the target, so the atomic move stays in one directory and
        // a reader sees either the old file or the new one.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, root.toString(), StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
