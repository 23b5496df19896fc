/*
 * Lists and changes keyboard bindings for the menu key and for catalog modules, only on the owner
 * thread. The menu binding is one static class_304. Module toggle keys live in each catalog entry
 * through ModuleStateStore, and action keys are KeySetting values in the module's stored settings.
 * bound() gathers all three kinds into BindingEntry records, and set() accepts the same ids back:
 * "menu", a module id, or "module/setting".
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11908;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class KeyBindings {
    /**
     * id is exactly the string that set() accepts. removable is false only for the menu entry.
     */
    public record BindingEntry(String id, String title, String action, int key, boolean removable) {}

    /**
     * Stays null until menu(...) is called. Until then menuKey reports right shift, menuMatches is
     * always false, and set rejects "menu".
     */
    private static class_304 menu;

    private KeyBindings() {}

    static void menu(class_304 value) { menu = Objects.requireNonNull(value); }

    public static boolean menuMatches(class_11908 event) { return menu != null && menu.method_1417(event); }
    public static int menuKey() { return menu == null ? GLFW.GLFW_KEY_RIGHT_SHIFT : KeyBindingHelper.getBoundKeyOf(menu).method_1444(); }
    /**
     * Wraps the checked IOException so callers need no throws clause. IllegalArgumentException for
     * an invalid key passes through unchanged.
     */
    public static void setMenuKey(int key) { try { set("menu", key); } catch (IOException failure) { throw new IllegalStateException("Menu key could not be saved", failure); } }

    /**
     * Catalog order decides which entry wins if ids repeat. The fallback is returned only when no
     * entry has this id.
     */
    public static int moduleKey(String id, int fallback) {
        check();
        for (JsonElement item : MenuState.catalog) {
            JsonObject entry = item.getAsJsonObject();
            if (entry.get("id").getAsString().equals(id)) return ModuleStateStore.key(entry);
        }
        return fallback;
    }

    public static List<BindingEntry> bound() {
        check();
        ArrayList<BindingEntry> result = new ArrayList<>();
        if (menu != null) result.add(new BindingEntry("menu", "Bellevo menu", "Opens Bellevo anywhere", KeyBindingHelper.getBoundKeyOf(menu).method_1444(), false));
        for (JsonElement item : MenuState.catalog) {
            JsonObject entry = item.getAsJsonObject();
            String id = entry.get("id").getAsString();
            boolean on = ModuleHost.active != null && ModuleHost.active.runtime.isActive(id);
            int key = ModuleStateStore.key(entry);
            // A module is listed when it can be toggled and has a key, and either its key toggles
            // it or it is currently active. The action text follows keyToggles.
            if (ModuleStateStore.toggleable(entry) && key != GLFW.GLFW_KEY_UNKNOWN && (ModuleStateStore.keyToggles(entry) || on)) result.add(new BindingEntry(id, ModulesScreen.name(entry), ModuleStateStore.keyToggles(entry) ? "Turns it on and off" : "Its action", key, true));
            // Key settings of active modules are listed as "<module>/<setting>"
            if (on && entry.has("settingDefinitions")) {
                Map<String, String> settings = ModuleSettingsStore.read(entry);
                for (JsonElement definition : entry.getAsJsonArray("settingDefinitions")) {
                    JsonObject setting = definition.getAsJsonObject();
                    if (!setting.get("kind").getAsString().equals("KeySetting")) continue;
                    // Stored setting values are strings, so the key code is parsed back. Unset
                    // keys, stored as GLFW_KEY_UNKNOWN, are left out.
                    int action = Integer.parseInt(settings.get(setting.get("id").getAsString()));
                    if (action != GLFW.GLFW_KEY_UNKNOWN) result.add(new BindingEntry(id + "/" + setting.get("id").getAsString(), ModulesScreen.name(entry), setting.get("name").getAsString(), action, true));
                }
            }
        }
        // Callers get an unmodifiable copy.
        return List.copyOf(result);
    }

    public static void set(String binding, int key) throws IOException {
        check();
        // GLFW_KEY_UNKNOWN clears a binding. Any other code must lie between GLFW_KEY_SPACE and
        // GLFW_KEY_MENU inclusive, so a code such as 5 is rejected.
        if (key != GLFW.GLFW_KEY_UNKNOWN && (key < GLFW.GLFW_KEY_SPACE || key > GLFW.GLFW_KEY_MENU)) throw new IllegalArgumentException("Invalid keyboard binding");
        if (binding.equals("menu")) {
            if (menu == null || key == GLFW.GLFW_KEY_UNKNOWN) throw new IllegalArgumentException("The menu must keep a key");
            // After the key is set, the static method_1426 and then the options' method_1640 are
            // called before returning.
            menu.method_1422(class_3675.class_307.field_1668.method_1447(key));
            class_304.method_1426();
            class_310.method_1551().field_1690.method_1640();
            return;
        }
        // Limit -1 keeps empty trailing parts. So "cape/" splits into two parts and fails the
        // setting lookup instead of being read as the module itself, and "a/b/c" is rejected.
        String[] parts = binding.split("/", -1);
        if (parts.length > 2) throw new IllegalArgumentException("Invalid binding identity");
        JsonObject entry = MenuState.catalog.asList().stream().map(JsonElement::getAsJsonObject).filter(value -> value.get("id").getAsString().equals(parts[0])).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown module"));
        if (parts.length == 1) {
            if (!ModuleStateStore.toggleable(entry)) throw new IllegalArgumentException("This module has no toggle key");
            ModuleStateStore.key(entry, key);
            return;
        }
        // The second part must name a KeySetting that the module declares. Other setting kinds
        // cannot be changed through this path.
        if (!entry.has("settingDefinitions") || entry.getAsJsonArray("settingDefinitions").asList().stream().map(JsonElement::getAsJsonObject).noneMatch(setting -> setting.get("id").getAsString().equals(parts[1]) && setting.get("kind").getAsString().equals("KeySetting"))) throw new IllegalArgumentException("Unknown action key");
        Map<String, String> values = ModuleSettingsStore.read(entry);
        values.put(parts[1], Integer.toString(key));
        // The whole settings map is read, updated and saved, then MenuState.reconfigure runs on
        // the entry.
        ModuleSettingsStore.save(entry, values);
        MenuState.reconfigure(entry);
    }

    /**
     * An unbound key shows as None. Any other key uses the display name of the key built from its
     * code.
     */
    public static String keyName(int key) { return key == GLFW.GLFW_KEY_UNKNOWN ? "None" : class_3675.class_307.field_1668.method_1447(key).method_27445().getString(); }

    /**
     * Throws unless method_18854 reports true. Every public method here except menuMatches,
     * menuKey and keyName calls it, and setMenuKey reaches it through set.
     */
    private static void check() { if (!class_310.method_1551().method_18854()) throw new IllegalStateException("Bindings require owner thread"); }
}
