/*
 * Loads a JSON object that maps icon names to integer codepoints into a static map, then answers
 * name lookups from that map. load must run before codepoint or exists give meaningful answers. A
 * read or parse failure is logged, and any entries added before it are kept.
 */
package dev.bellevo.font;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.resource.ResourceReader;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The Lucide icon name to codepoint table, loaded from {@code lucide-codepoints.json}.
 */
public final class IconCodepoints {

    private static final Object2IntOpenHashMap<String> CODEPOINTS = new Object2IntOpenHashMap<>();

    private IconCodepoints() {
    }

    static void load() {
        try (Reader reader = new InputStreamReader(
                ResourceReader.open("assets/bellevo/fonts/lucide-codepoints.json"), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // getAsInt throws for a value that is not a number, which ends loading through the
                // catch below.
                CODEPOINTS.put(entry.getKey(), entry.getValue().getAsInt());
            }
        } catch (Exception e) {
            VisualManager.LOGGER.error("Failed to load icon codepoints", e);
        }
        // Set after loading, even after a failure, so an unknown name then returns -1 from
        // codepoint.
        CODEPOINTS.defaultReturnValue(-1);
    }

    /** The codepoint of the icon named {@code name}, or {@code -1}. */
    public static int codepoint(String name) {
        return CODEPOINTS.getInt(name);
    }

    /** Whether {@code name} is a known Lucide icon. */
    public static boolean exists(String name) {
        return CODEPOINTS.containsKey(name);
    }
}
