/*
 * Persists the user's config collection as one JSON document under the Fabric config directory,
 * and manages a random publisher key stored beside it. load turns the file into a LibrarySnapshot,
 * tolerating a missing file, unreadable entries and a corrupt document. save rebuilds the whole
 * document from the caller's lists and replaces the file. The JSON output and the key both go
 * through one write helper, which stages the text in a temporary sibling and moves it over the
 * target. The key is cached in a static field after its first lookup.
 */
package dev.bellevo.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/** Reads and writes the config library file and the publisher key. */
final class ConfigLibrary {

    /** What was read from the library file. */
    record LibrarySnapshot(List<Config> configs, List<String> shared, @Nullable String active, List<String> unpublish) {}


    /**
     * Written into every saved document; load never reads it.
     */
    private static final int VERSION = 1;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Filled by the first token call and then reused for the rest of the process.
     */
    private static @Nullable String token;

    private ConfigLibrary() {

    }


    /**
     * bellevo/library inside the Fabric config directory; photos and discover resolve to subfolders
     * of it.
     */
    static Path folder() {
        return FabricLoader.getInstance().getConfigDir().resolve("bellevo").resolve("library");
    }


    static Path photos() {
        return folder().resolve("photos");
    }


    static Path discover() {
        return folder().resolve("discover");
    }


    static LibrarySnapshot load() {
        Path file = folder().resolve("library.json");
        List<Config> configs = new ArrayList<>();
        List<String> shared = new ArrayList<>();
        List<String> unpublish = new ArrayList<>();
        String active = null;
        // A missing library reads as empty rather than as an error, and nothing is created on
        // disk.
        if (!Files.isRegularFile(file)) return new LibrarySnapshot(configs, shared, null, unpublish);

        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A single unreadable entry is logged and skipped, so the other configs still load.
            for (JsonElement entry : array(root, "configs")) {
                try {
                    configs.add(read(entry.getAsJsonObject()));
                } catch (RuntimeException e) {
                    VisualManager.LOGGER.warn("Skipping a config of the library that could not be read: {}", e.toString());
                }
            }
            // Unlike configs, one bad shared or unpublish element ends the whole parse through the
            // outer catch, and the snapshot keeps whatever was collected up to that point.
            for (JsonElement entry : array(root, "shared")) shared.add(entry.getAsString());
            for (JsonElement entry : array(root, "unpublish")) unpublish.add(entry.getAsString());
            // A missing key and an explicit JSON null both give no active config.
            active = root.has("active") && !root.get("active").isJsonNull() ? root.get("active").getAsString() : null;
        } catch (IOException | RuntimeException e) {
            // On any read or parse failure the file is copied to library.unreadable.json,
            // replacing an earlier copy, so its contents survive a later save over library.json. A
            // failed copy is ignored.
            VisualManager.LOGGER.error("Could not read the config library {}", file, e);
            try {
                Files.copy(file, file.resolveSibling("library.unreadable.json"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {}
        }

        return new LibrarySnapshot(configs, shared, active, unpublish);
    }

    static void save(List<Config> configs, List<Config> shared, @Nullable Config active, List<String> unpublish) {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        // A null string passed to addProperty is stored as JSON null, which load reads back as no
        // active config.
        root.addProperty("active", active == null ? null : active.id);

        JsonArray slots = new JsonArray();
        // Shared configs are stored by id only, unlike the full entries written under configs.
        shared.forEach(entry -> slots.add(entry.id));
        root.add("shared", slots);

        JsonArray offline = new JsonArray();
        unpublish.forEach(offline::add);

        root.add("unpublish", offline);

        JsonArray list = new JsonArray();
        configs.forEach(entry -> list.add(write(entry)));
        root.add("configs", list);

        // Every save rebuilds the complete document and replaces the file through the temp-file
        // write.
        write(folder().resolve("library.json"), GSON.toJson(root));
    }


    private static JsonObject write(Config config) {
        JsonObject json = new JsonObject();
        json.addProperty("id", config.id);
        json.addProperty("name", config.name);
        json.addProperty("author", config.author);
        json.addProperty("description", config.description);
        json.addProperty("hue", config.hue);
        json.addProperty("source", config.source.name());
        json.addProperty("created", config.created);
        json.addProperty("edited", config.edited);

        JsonArray moods = new JsonArray();
        config.modules.forEach(moods::add);
        json.add("modules", moods);

        // Optional fields are omitted when null, and read maps a missing key back to null.
        if (config.settings != null) json.add("settings", config.settings);
        if (config.photo != null) json.addProperty("photo", config.photo);
        // Sync fields are written only for configs that have a code, so for a config without one,
        // any synced, likes and downloads values read earlier are dropped on the next save.
        if (config.code != null) {
            json.addProperty("code", config.code);
            json.addProperty("synced", config.synced);
            if (config.syncedPhoto != null) json.addProperty("syncedPhoto", config.syncedPhoto);
            json.addProperty("likes", config.likes);
            json.addProperty("downloads", config.downloads);

        }

        if (config.origin != null) json.addProperty("origin", config.origin);
        return json;
    }


    private static Config read(JsonObject json) {
        List<String> moods = new ArrayList<>();
        for (JsonElement entry : array(json, "modules")) moods.add(entry.getAsString());
        Config.ConfigSource source;
        try {
            // A missing source falls back to the name SAVED, and an unknown name falls back to
            // SAVED through the catch.
            source = Config.ConfigSource.valueOf(string(json, "source", Config.ConfigSource.SAVED.name()));
        } catch (IllegalArgumentException e) {
            source = Config.ConfigSource.SAVED;
        }
        // COMMUNITY is never restored; such entries come back as ADDED.
        if (source == Config.ConfigSource.COMMUNITY) source = Config.ConfigSource.ADDED;

        // An entry without a created time gets the load time, and edited then defaults to that
        // same value.
        long created = json.has("created") ? json.get("created").getAsLong() : System.currentTimeMillis();
        // id is the only required field. If it is missing, get returns null and the resulting
        // exception makes load skip the entry.
        Config config = new Config(json.get("id").getAsString(), string(json, "name", "Config"),
        string(json, "author", ""), string(json, "description", ""), moods, new String[0], source,
                created, json.has("hue") ? json.get("hue").getAsFloat() : 0.5f);
        config.edited = json.has("edited") ? json.get("edited").getAsLong() : created;
        // settings is kept only when it is a JSON object; any other type is dropped.
        config.settings = json.get("settings") instanceof JsonObject settings ? settings : null;
        config.photo = json.has("photo") ? json.get("photo").getAsString() : null;
        config.code = json.has("code") ? json.get("code").getAsString() : null;
        config.synced = json.has("synced") ? json.get("synced").getAsLong() : 0L;
        config.syncedPhoto = json.has("syncedPhoto") ? json.get("syncedPhoto").getAsString() : null;
        config.likes = json.has("likes") ? json.get("likes").getAsInt() : 0;
        config.downloads = json.has("downloads") ? json.get("downloads").getAsInt() : 0;
        config.origin = json.has("origin") ? json.get("origin").getAsString() : null;


        return config;
    }

    private static JsonArray array(JsonObject json, String key) {
        // A missing key and a non-array value both read as an empty array, so callers can iterate
        // without checks.
        return json.get(key) instanceof JsonArray array ? array : new JsonArray();
    }

    private static String string(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        // Any primitive is accepted and turned into text, so the number 5 reads as "5"; objects,
        // arrays and JSON null use the fallback.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    static String token() {
        if (token != null) return token;
        Path file = folder().resolve("publisher.key");

        try {
            if (Files.isRegularFile(file)) {
                String stored = Files.readString(file, StandardCharsets.US_ASCII).strip();
                // A stored key is reused only if it is 32 to 128 word characters or hyphens. The
                // 43-character URL-safe Base64 key generated below always matches.
                if (stored.matches("[\\w-]{32,128}")) {
                    token = stored;
                    return stored;
                }
            }
        } catch (IOException e) {
            // A failed read falls through to generating a fresh key, which then overwrites the
            // file.
            VisualManager.LOGGER.warn("Could not read {}: {}", file, e.getMessage());
        }

        // 32 random bytes encode to 43 URL-safe characters with no padding.
        byte[] bytes = new byte[32];
        new java.security.SecureRandom().nextBytes(bytes);
        token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // A failed write is only logged, so the new key still serves this process, but the next
        // start generates another one.
        write(file, token);
        return token;
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            // The text goes to a .tmp sibling first, so a failed write leaves the previous file
            // untouched.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            try {
                // An atomic replace is tried first; where the file system does not support it, a
                // plain replacing move is used.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Failures are logged, not thrown, so callers cannot tell whether the save succeeded.
            VisualManager.LOGGER.error("Could not save {}", file, e);
        }
    }





}
