/*
 * Converts live module state to and from the JSON blobs stored in configs, and decides which parts
 * of that state a config may hold. capture and liveModules read the registry in Modules.all()
 * order. carried, shareable and carriedModules filter blobs. differences and changes compare a
 * stored config against a fresh Snapshot. blank and apply write live state and then call
 * SessionState.save. All of them share the two carries tests and the personal test, so editing one
 * changes what is recorded, compared, shared and restored all at once.
 */
package dev.bellevo.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.bellevo.hud.Hud;
import dev.bellevo.loader.fabric.MenuViews;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Category;
import dev.bellevo.module.Modules;
import dev.bellevo.module.Module;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.NameListSetting;
import dev.bellevo.module.setting.ReplacementListSetting;
import dev.bellevo.module.setting.Setting;
import dev.bellevo.module.setting.TextSetting;
import dev.bellevo.session.SessionState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** The config file codec plus the two operations that replace live state from one. */
public final class ConfigCodec {
    /**
     * Property name that holds a toggleable module's key binding inside its per-module object,
     * beside the setting ids; shareable always strips it, and apply reads it only when it is a
     * number.
     */
    static final String KEY = "@key";

    /**
     * modules holds the ids of switched-on carried modules; settings maps a module id to an object
     * of setting id to saved JSON, and modules with nothing to record have no entry.
     */
    public record Snapshot(Set<String> modules, JsonObject settings) {}

    /**
     * settings counts ordinary changed values; the three flags mark groups that changes reports
     * separately instead of counting: HUD layout, the interface scale setting, and key bindings
     * (module keys or keybind settings).
     */
    record ChangeSummary(int settings, boolean hud, boolean menuSize, boolean keys) {
        static final ChangeSummary NONE = new ChangeSummary(0, false, false, false);

        boolean any() {
            return settings > 0 || hud || menuSize || keys;
        }
    }

    private ConfigCodec() {}

    /**
     * Whether a config may carry this module at all. The profile module and every module in the
     * {@link Category#PROFILE} and {@link Category#CONFIGS} categories stay out.
     */
    static boolean carries(Module module) {
        Category category = module.category();
        return module != Modules.PROFILE && category != Category.PROFILE
                && category != Category.CONFIGS;
    }

    /**
     * Whatever module is passed, only Modules.INTERFACE.language and Modules.HOME.forest are
     * excluded, and that holds for capture, comparison, reset and load alike.
     */
    private static boolean carries(Module module, Setting<?> setting) {
        return setting != Modules.INTERFACE.language && setting != Modules.HOME.forest;
    }

    /**
     * Whether this value is personal: every {@link KeybindSetting}, and any {@link TextSetting},
     * {@link ReplacementListSetting} or {@link NameListSetting} outside the HUD module.
     */
    private static boolean personal(Module module, Setting<?> setting) {
        // Key binding settings are personal in every module, the HUD module included.
        if (setting instanceof KeybindSetting) {
            return true;
        }
        return (setting instanceof TextSetting || setting instanceof ReplacementListSetting
                || setting instanceof NameListSetting) && module != Modules.HUD;
    }

    /** Record everything a config can carry. */
    static Snapshot capture() {
        // Both MenuViews calls run before any setting is saved, so the values read below are the
        // ones left after they return.
        MenuViews.flush();
        MenuViews.refresh();
        // Insertion order keeps the ids in registry order.
        Set<String> on = new LinkedHashSet<>();
        JsonObject settings = new JsonObject();
        for (Module module : Modules.all()) {
            if (!carries(module)) {
                continue;
            }
            if (module.switchedOn()) {
                on.add(module.id());
            }
            JsonObject values = new JsonObject();
            // Only toggleable modules record a key; the others never get a KEY property.
            if (module.toggleable()) {
                values.addProperty(KEY, module.key());
            }
            for (Setting<?> setting : module.settings()) {
                if (carries(module, setting)) {
                    // A failing save drops only that one setting and logs it; the rest of the
                    // module is still recorded.
                    try {
                        values.add(setting.id(), setting.save());
                    } catch (RuntimeException e) {
                        VisualManager.LOGGER.warn(
                                "Could not keep {}.{} in a config",
                                module.id(),
                                setting.id(),
                                e);
                    }
                }
            }
            // A non-toggleable module with no carried settings adds no entry at all.
            if (!values.isEmpty()) {
                settings.add(module.id(), values);
            }
        }
        return new Snapshot(on, settings);
    }

    /** Every carried module that is switched on right now, in registry order. */
    static List<String> liveModules() {
        List<String> on = new ArrayList<>();
        for (Module module : Modules.all()) {
            if (module.switchedOn() && carries(module)) {
                on.add(module.id());
            }
        }
        return on;
    }

    /** Only the part of a settings blob a config may carry. */
    static JsonObject carried(JsonObject settings) {
        JsonObject kept = new JsonObject();
        for (Module module : Modules.all()) {
            // Ids that match no registered module, and entries that are not objects, are dropped
            // here, unlike in shareable and carriedModules, which keep unknown ids.
            if (!carries(module) || !(settings.get(module.id()) instanceof JsonObject values)) {
                continue;
            }
            JsonObject out = new JsonObject();
            if (module.toggleable()
                    && values.get(KEY) instanceof JsonPrimitive key) {
                out.add(KEY, key);
            }
            for (Setting<?> setting : module.settings()) {
                JsonElement value = values.get(setting.id());
                // Values for ids the module no longer declares are dropped; kept ones are added as
                // the same element instances, not copies.
                if (value != null && carries(module, setting)) {
                    out.add(setting.id(), value);
                }
            }
            if (!out.isEmpty()) {
                kept.add(module.id(), out);
            }
        }
        return kept;
    }

    /**
     * What leaves a published settings blob: key bindings and personal values are dropped, the
     * rest is deep-copied.
     *
     * @param settings the raw settings blob of a config or snapshot; may be {@code null}.
     * @return the settings worth sharing, or {@code null} if {@code settings} is {@code null}.
     *         Never mutates {@code settings}.
     */
    static @Nullable JsonObject shareable(@Nullable JsonObject settings) {
        if (settings == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            if (!(entry.getValue() instanceof JsonObject values)) {
                continue;
            }
            // Ids with no registered module keep every value except KEY, since no setting can be
            // looked up to test it.
            Module module = Modules.byId(entry.getKey());
            JsonObject kept = new JsonObject();
            for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                if (value.getKey().equals(KEY)) {
                    continue;
                }
                Setting<?> setting = module == null ? null : module.setting(value.getKey());
                if (setting != null && personal(module, setting)) {
                    continue;
                }
                // Deep copies keep the returned object from sharing elements with the caller's
                // blob.
                kept.add(value.getKey(), value.getValue().deepCopy());
            }
            if (!kept.isEmpty()) {
                out.add(entry.getKey(), kept);
            }
        }
        return out;
    }

    /** Drops the ids of known modules a config may not carry; unknown ids stay. */
    static List<String> carriedModules(List<String> ids) {
        List<String> kept = new ArrayList<>();
        for (String id : ids) {
            Module module = Modules.byId(id);
            // Only known, non-carried ids are dropped; for example, a profile-category id is
            // removed while an unrecognised id stays.
            if (module != null && !carries(module)) {
                continue;
            }
            kept.add(id);
        }
        return kept;
    }

    /**
     * Stops at the first difference, so this costs at most one full pass.
     */
    static boolean matches(Config entry, Snapshot now) {
        return differences(entry, now, true) == 0;
    }

    static int differences(Config entry, Snapshot now) {
        return differences(entry, now, false);
    }

    /**
     * Counts each toggleable carried module whose on state differs, then each stored value whose
     * live counterpart exists but is not MenuViews.equivalent. For example, a config with modules
     * {a} against live {b}, both toggleable and carried, gives 2. With any set, it returns 1 at
     * the first difference, so that result only tells zero from non-zero.
     */
    private static int differences(Config entry, Snapshot now, boolean any) {
        int count = 0;
        for (Module module : Modules.all()) {
            if (!module.toggleable() || !carries(module)) {
                continue;
            }
            if (entry.modules.contains(module.id()) != now.modules().contains(module.id())) {
                if (any) {
                    return 1;
                }
                count++;
            }
        }
        // Without stored settings, only module on-states are compared.
        if (entry.settings == null) {
            return count;
        }
        // Walks the stored blob, not the registry, so modules or values absent from now are
        // ignored rather than counted; a stored KEY is compared like any setting.
        for (Map.Entry<String, JsonElement> module : entry.settings.entrySet()) {
            if (!(module.getValue() instanceof JsonObject values)
                    || !(now.settings().get(module.getKey()) instanceof JsonObject current)) {
                continue;
            }
            for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                JsonElement is = current.get(value.getKey());
                // A value with no live counterpart does not count as a difference.
                if (is != null
                        && !MenuViews.equivalent(
                        module.getKey(), value.getKey(), value.getValue(), is)) {
                    if (any) {
                        return 1;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reset every carried, non-personal setting (in client modules only the layout ones), switch
     * toggleable non-client modules to their default state, then save.
     */
    static void blank() {
        for (Module module : Modules.all()) {
            if (!carries(module)) {
                continue;
            }
            // Client-category modules have only their layout settings reset and are never
            // switched.
            boolean client = module.category() == Category.CLIENT;
            for (Setting<?> setting : module.settings()) {
                // Key bindings and other personal values always keep their live value.
                if (!carries(module, setting)
                        || personal(module, setting)
                        || (client && !Hud.layout(setting))) {
                    continue;
                }
                setting.reset();
            }
            if (!client && module.toggleable()) {
                // A module that fails to switch is logged, and the loop moves on to the next one.
                try {
                    module.setEnabled(module.onByDefault());
                } catch (RuntimeException e) {
                    VisualManager.LOGGER.error("Could not switch {} for a blank config", module.id(), e);
                }
            }
        }
        SessionState.save();
    }

    /** What {@link #apply} is about to change, read before it does. */
    static ChangeSummary changes(@Nullable JsonObject settings, Snapshot now) {
        // A missing blob means nothing will change.
        if (settings == null) {
            return ChangeSummary.NONE;
        }
        int count = 0;
        boolean hud = false;
        boolean menuSize = false;
        boolean keys = false;
        for (Module module : Modules.all()) {
            // A module counts only if both the blob and the snapshot hold an object for it; one
            // absent from now.settings contributes nothing.
            if (!carries(module)
                    || !(settings.get(module.id()) instanceof JsonObject values)
                    || !(now.settings().get(module.id()) instanceof JsonObject current)) {
                continue;
            }
            JsonElement key = values.get(KEY);
            // Uses JsonElement.equals rather than MenuViews.equivalent, so this summary and
            // differences compare values differently.
            if (module.toggleable() && key != null && !key.equals(current.get(KEY))) {
                keys = true;
            }
            for (Setting<?> setting : module.settings()) {
                JsonElement value = values.get(setting.id());
                if (value != null && carries(module, setting) && !value.equals(current.get(setting.id()))) {
                    // The first matching test wins: a changed keybind sets keys even if it is also
                    // layout. For example, a changed keybind plus a changed scale gives keys and
                    // menuSize true and count 0.
                    if (setting instanceof KeybindSetting) {
                        keys = true;
                    } else if (Hud.layout(setting)) {
                        hud = true;
                    } else if (setting == Modules.INTERFACE.scale) {
                        menuSize = true;
                    } else {
                        count++;
                    }
                }
            }
        }
        return new ChangeSummary(count, hud, menuSize, keys);
    }

    /**
     * Switch the toggleable modules to exactly the given set and load the stored settings and key
     * bindings. Settings missing from the blob keep their live value.
     */
    static void apply(Set<String> modules, @Nullable JsonObject settings) {
        for (Module module : Modules.all()) {
            if (!carries(module)) {
                continue;
            }
            // values is null when the blob is null or holds no object for the module; the module
            // is still switched below.
            JsonObject values = settings != null && settings.get(module.id()) instanceof JsonObject o ? o : null;
            if (values != null) {
                for (Setting<?> setting : module.settings()) {
                    JsonElement value = values.get(setting.id());
                    // Values absent from the blob keep their live setting.
                    if (value == null || !carries(module, setting)) {
                        continue;
                    }
                    // A value that fails to load is logged and skipped; the rest still load.
                    try {
                        MenuViews.loadConfigValue(module, setting, value);
                    } catch (RuntimeException e) {
                        VisualManager.LOGGER.warn(
                                "Ignoring {}.{} = {} from a config",
                                module.id(),
                                setting.id(),
                                value);
                    }
                }
                if (module.toggleable() && values.get(KEY) instanceof JsonPrimitive key
                        && key.isNumber()) {
                    module.setKey(key.getAsInt());
                }
            }
            // Every toggleable carried module is switched, even with a null blob, so any module
            // not in modules ends up off, after its settings were loaded.
            if (module.toggleable()) {
                try {
                    module.setEnabled(modules.contains(module.id()));
                } catch (RuntimeException e) {
                    VisualManager.LOGGER.error("Could not switch {} for a config", module.id(), e);
                }
            }
        }
        // Saved once, after every module has been loaded and switched.
        SessionState.save();
    }
}
