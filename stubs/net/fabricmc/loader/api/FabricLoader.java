// Stand-in for Fabric Loader's FabricLoader: the mods are the fabric.mod.json files on the class path;
// the game directory is the system property bellevo.gameDir (default "run"), configs in its "config".
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader instance = new FabricLoader();

    private final Path gameDir = Path.of(System.getProperty("bellevo.gameDir", "run")).toAbsolutePath();
    private final Map<String, ModContainer> mods = new HashMap<>();
    private final Map<String, List<String>> entrypoints = new HashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                    String version = mod.get("version").getAsString();
                    // A later fabric.mod.json with the same id silently replaces the earlier one
                    // here, whereas Fabric Loader refuses to start on duplicate mod ids.
                    mods.put(mod.get("id").getAsString(), () -> () -> () -> version);
                    // Only plain class-name strings are read: an object entry with an adapter,
                    // which Fabric Loader accepts, makes getAsString throw.
                    if (mod.has("entrypoints"))
                        for (Map.Entry<String, JsonElement> kind : mod.getAsJsonObject("entrypoints").entrySet())
                            for (JsonElement name : kind.getValue().getAsJsonArray())
                                entrypoints.computeIfAbsent(kind.getKey(), k -> new ArrayList<>())
                                        .add(name.getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        try {
            return Files.createDirectories(gameDir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The game's own command line; the host passes none. */
    public String[] getLaunchArguments(boolean sanitize) {
        return new String[0];
    }

    /**
     * Only ids from fabric.mod.json files on the class path count here, whereas Fabric Loader also
     * reports built-in mods such as minecraft and java as loaded.
     */
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** A new instance of each class the mods list under this entrypoint key, in class-path order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                result.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create entrypoint " + name, e);
            }
        }
        return result;
    }
}
