package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_3675;

/** Toggles modules when their bound key is freshly pressed. */
final class HotkeyTicker {
    private record KeyState(int key, boolean down) {}
    private static final Map<String, KeyState> previous = new HashMap<>();

    private HotkeyTicker() {}

    static void tick(class_310 client) {
        boolean eligible = client.field_1687 != null && client.field_1755 == null && client.method_1569()
                && MenuState.authorized && MenuState.menuAllowed();
        for (JsonElement element : MenuState.catalog) {
            JsonObject entry = element.getAsJsonObject();
            if (!ModuleStateStore.keyToggles(entry)) continue;
            int key = ModuleStateStore.key(entry);
            boolean down = key > 0 && class_3675.method_15987(client.method_22683(), key);
            if (pressed(entry, key, down, eligible)) MenuState.toggle(entry);
        }
    }

    /** Records the key state even when not eligible, so only a fresh press of the same key counts. */
    static boolean pressed(JsonObject entry, int key, boolean down, boolean eligible) {
        KeyState old = previous.put(entry.get("id").getAsString(), new KeyState(key, down));
        return eligible && key > 0 && down && old != null && old.key == key && !old.down;
    }
}
