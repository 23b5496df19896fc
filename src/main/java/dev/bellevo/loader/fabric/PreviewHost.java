/*
 * Keeps at most one preview widget per module id and forwards height, drawing and mouse input to
 * it by id, all on the owner thread. install registers a module with its widget and returns a
 * closer that removes exactly that registration and closes the widget. Around every mouse event
 * the module's settings are snapshotted before and after. Values the widget changed are merged
 * into the stored settings and the menu views refreshed, so edits made inside the preview persist
 * without a separate save.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.module.Module;
import dev.bellevo.module.setting.Setting;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_310;

public final class PreviewHost {
    /**
     * Coordinates are in the caller's frame. close defaults to ending any drag.
     */
    public interface PreviewWidget {
        float height();
        void render(UiContext frame, float x, float y, float width, boolean interactive);
        default boolean mouseDown(float x, float y, int button) { return false; }
        default void mouseDrag(float x, float y) {}
        default void mouseUp() {}
        default void close() { mouseUp(); }
    }

    /**
     * widget may be null. The module still counts as owned for settingVisible, but available,
     * height, render and input treat it as absent.
     */
    private record OwnedPreview(Module module, PreviewWidget widget) {}

    private static final Map<String, OwnedPreview> owned = new HashMap<>();
    /**
     * Fixed set of ids, checked by supports independently of what is currently installed.
     */
    private static final Set<String> supported = Set.of(
    "mounts", "skins_3d", "cape", "wings", "halo", "knives", "spotify_player",
    "custom_crosshair", "creamy_keys", "name_tags", "shockwave", "place_animation",
    "chroma", "sky", "trail", "roles", "bokeh", "glass", "mist", "haze",
    "hand_movement", "target_hud");

    private PreviewHost() {
    }

    public static AutoCloseable install(Module module, PreviewWidget widget) {
        check();
        OwnedPreview value = new OwnedPreview(module, widget);
        // putIfAbsent makes a second install for the same id fail without replacing the first.
        if (owned.putIfAbsent(module.id(), value) != null) throw new IllegalStateException("Preview already owned");
        return () -> {
            check();
            // The two-argument remove succeeds only while this exact registration is stored. A
            // closer run twice, or after a later install took the id, does nothing.
            if (owned.remove(module.id(), value) && value.widget != null) value.widget.close();
        };
    }

    public static boolean available(String id) {
        check();
        OwnedPreview entry = owned.get(id);
        return entry != null && entry.widget != null;
    }

    public static boolean settingVisible(String id, String setting) {
        check();
        OwnedPreview entry = owned.get(id);
        // Modules with no installed preview, and settings the module does not declare, count as
        // visible.
        if (entry == null) return true;
        Setting<?> declared = entry.module.setting(setting);
        return declared == null || declared.visible();
    }

    public static boolean supports(String id) {
        return supported.contains(id);
    }

    public static float height(String id) {
        check();
        OwnedPreview entry = owned.get(id);
        // Reports 0 when there is no widget to draw.
        return entry != null && entry.widget != null ? entry.widget.height() : 0F;
    }

    public static void render(String id, UiContext frame, float x, float y, float width, boolean interactive) {
        check();
        OwnedPreview entry = owned.get(id);
        if (entry != null && entry.widget != null) entry.widget.render(frame, x, y, width, interactive);
    }

    public static boolean mouseDown(String id, float x, float y, int button) {
        check();
        OwnedPreview entry = owned.get(id);
        if (entry == null || entry.widget == null) return false;
        // The snapshot is taken before the widget handles the press, so persistChanges can tell
        // what it altered.
        Map<String, String> before = values(entry);
        boolean taken = entry.widget.mouseDown(x, y, button);
        persistChanges(entry, before);
        return taken;
    }

    public static void mouseDrag(String id, float x, float y) {
        check();
        OwnedPreview entry = owned.get(id);
        if (entry == null || entry.widget == null) return;
        Map<String, String> before = values(entry);
        entry.widget.mouseDrag(x, y);
        persistChanges(entry, before);
    }

    public static void mouseUp(String id) {
        check();
        OwnedPreview entry = owned.get(id);
        if (entry == null || entry.widget == null) return;
        Map<String, String> before = values(entry);
        entry.widget.mouseUp();
        persistChanges(entry, before);
    }

    private static Map<String, String> values(OwnedPreview entry) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (Setting<?> setting : entry.module.settings()) {
            JsonElement value = setting.save();
            // Primitive values keep their plain string form, such as true or 3. Arrays and objects
            // are stored as JSON text.
            values.put(setting.id(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return values;
    }

    // Stores only the settings the widget actually changed
    private static void persistChanges(OwnedPreview entry, Map<String, String> before) {
        Map<String, String> changed = values(entry);
        // If before held size=2 and color=red, and the widget left size=3 and color=red, only
        // size=3 remains to be merged.
        changed.entrySet().removeIf(value -> Objects.equals(before.get(value.getKey()), value.getValue()));
        if (changed.isEmpty()) return;
        try {
            // reload is false, so no module reload is queued. An IOException reaches the mouse
            // handler as IllegalStateException.
            ModulePages.mergeSettings(entry.module.id(), changed, false);
            MenuViews.refresh();
        } catch (IOException error) {
            throw new IllegalStateException("Could not save preview selection", error);
        }
    }

    private static void check() {
        if (!class_310.method_1551().method_18854()) throw new IllegalStateException("Preview requires owner thread");
    }
}
