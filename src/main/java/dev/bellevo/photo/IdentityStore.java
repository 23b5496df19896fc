/*
 * Persists the welcome progress and the chosen photo's file name and framing as JSON, loading
 * lazily once and rewriting the whole file on each save. The fields are package-level statics
 * shared across the package, while load and save synchronize on the class. setWelcomeDone calls
 * load before changing and saving, so an unread file is never overwritten with defaults.
 */
package dev.bellevo.photo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Keeps the welcome state and the chosen photo with its framing in
 * {@code config/bellevo/identity.json}.
 *
 * <p>The photo is kept as a file name, not as pixels.</p>
 */
public final class IdentityStore {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Raising this re-runs the welcome for everyone who finished an older one.
     */
    public static final int WELCOME_VERSION = 1;

    /**
     * Holds the welcome version last finished; 0 means not done, and welcomeDone compares it with
     * WELCOME_VERSION.
     */
    static volatile int welcome;
    static volatile String photo = "";

    /** Centred, full size by default. */
    static float zoom = 1f;
    static float centreX = 0.5f;
    static float centreY = 0.5f;

    static boolean framed;

    private static boolean loaded;

    private IdentityStore() {
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bellevo").resolve("identity.json");
    }

    public static boolean welcomeDone() {
        load();
        return welcome >= WELCOME_VERSION;
    }

    public static void setWelcomeDone(boolean done) {
        load();
        welcome = done ? WELCOME_VERSION : 0;
        save();
    }

    static synchronized void load() {
        if (loaded) return;
        // The flag is set before reading, so a missing or broken file is tried only once and the
        // defaults then stand.
        loaded = true;
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("welcome")) welcome = root.get("welcome").getAsInt();
            if (root.has("photo") && root.get("photo").isJsonObject()) {
                JsonObject photoJson = root.getAsJsonObject("photo");
                photo = photoJson.has("file") ? photoJson.get("file").getAsString() : "";
                zoom = photoJson.has("zoom") ? photoJson.get("zoom").getAsFloat() : 1f;
                centreX = photoJson.has("x") ? photoJson.get("x").getAsFloat() : 0.5f;
                centreY = photoJson.has("y") ? photoJson.get("y").getAsFloat() : 0.5f;
                // A missing photo object keeps every default; a missing key inside it falls back
                // to its own default.
                framed = photoJson.has("framed") && photoJson.get("framed").getAsBoolean();
            }
        } catch (Exception e) {
            // Values read before the failure stay, so a file broken midway can leave a mix of read
            // and default values.
            VisualManager.LOGGER.warn("Could not read {}, starting over", file, e);
        }
    }

    static synchronized void save() {
        JsonObject root = new JsonObject();
        root.addProperty("welcome", welcome);

        JsonObject photoJson = new JsonObject();
        photoJson.addProperty("file", photo);
        // Rounding to three decimals keeps the JSON short, e.g. 0.33333334f is written as 0.333.
        photoJson.addProperty("zoom", Math.round(zoom * 1000f) / 1000d);
        photoJson.addProperty("x", Math.round(centreX * 1000f) / 1000d);
        photoJson.addProperty("y", Math.round(centreY * 1000f) / 1000d);
        photoJson.addProperty("framed", framed);
        root.add("photo", photoJson);

        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Write to a temporary file first so a failed write never leaves
            // a half-written file behind.
            Path temp = file.resolveSibling("identity.json.tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            try {
                // ATOMIC_MOVE replaces the old file in one step where the file system allows it;
                // otherwise a plain replacing move is used.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | JsonIOException e) {
            // Save failures are only logged; the in-memory values stay as set.
            VisualManager.LOGGER.error("Could not save {}", file, e);
        }
    }
}
