/*
 * The menu's views of the catalog modules: one Module per catalog entry, listed in Modules in
 * catalog order. A view holds the settings the menu, configs, HUD and welcome screens read and
 * edit; the running modules hold their own copies in their own class loaders. Typed views (the
 * Modules constants) declare the settings their readers use as fields, and every view makes the
 * rest from its entry's settingDefinitions, except the hidden ones, which their owners add (the HUD
 * groups). refresh loads the stored values into the views; flush stores what was edited in a view
 * and queues a reload of its module, so the running module restarts with the new values (each tick
 * while the menu or the welcome is open). On/off and keys go straight to ModulePages and the module
 * stores.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.bellevo.hud.HudElement;
import dev.bellevo.hud.HudGroup;
import dev.bellevo.loader.runtime.SettingValues;
import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ChoiceSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NameListSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.ReplacementListSetting;
import dev.bellevo.module.setting.Setting;
import dev.bellevo.module.setting.TextSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_1799;
import net.minecraft.class_310;

import org.slf4j.LoggerFactory;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class MenuViews {
    private static final Map<String, View> views = new HashMap<>();

    private MenuViews() {}

    public static boolean allowed() { return MenuState.authorized && MenuState.menuAllowed(); }

    /** Rebuilds the Modules list from the catalog and loads every view's stored values. */
    public static void refresh() {
        List<View> shown = new ArrayList<>();
        for (JsonElement value : MenuState.catalog) {
            JsonObject entry = value.getAsJsonObject();
            String id = entry.get("id").getAsString();
            View view = views.computeIfAbsent(id, key -> Stream.of(Modules.INTERFACE, Modules.PROFILE, Modules.SOUND,
                    Modules.MOTION, Modules.HUD, Modules.HOME, Modules.NICK_HIDER).filter(typed -> typed.id().equals(key))
                    .findFirst().orElseGet(() -> new View(key)));
            view.sync(entry);
            load(view);
            shown.add(view);
        }
        Modules.set(shown);
    }

    /** Stores every view's edited settings, each module's reload queued. */
    public static void flush() {
        for (View view : views.values()) store(view.id(), view.settings(), true);
    }

    public static void loadValue(Setting<?> setting, String value) {
        setting.load(new JsonPrimitive(value));
    }

    /** Loads a value kept in a config, in the form its catalog definition keeps. */
    public static void loadConfigValue(Module module, Setting<?> setting, JsonElement value) {
        loadValue(setting, normalized(module.id(), setting.id(), value));
    }

    /** Whether two stored values of a setting mean the same, as its definition normalizes them. */
    public static boolean equivalent(String module, String setting, JsonElement a, JsonElement b) {
        try {
            return normalized(module, setting, a).equals(normalized(module, setting, b));
        } catch (RuntimeException invalid) {
            return a.equals(b);
        }
    }

    /** Loads the stored HUD values into the group settings the HUD view has just been given. */
    public static void loadGroups() {
        load(Modules.HUD);
    }

    /** Stores a HUD element's settings after the HUD editor moved or resized it. */
    public static void persistHud(HudElement element) {
        String id = element.settingsModule().id();
        store(id, element.settingsModule().settings(), false);
        if (views.containsKey(id)) load(views.get(id));
    }

    /** Stores the HUD view, which holds the groups' settings. */
    public static void saveGroups(List<HudGroup> groups) {
        store(Modules.HUD.id(), Modules.HUD.settings(), true);
    }

    private static void load(View view) {
        if (view.entry == null) return;
        ModuleSettingsStore.read(view.entry).forEach((id, value) -> {
            Setting<?> setting = view.setting(id);
            if (setting != null) loadValue(setting, value);
        });
    }

    /** Stores the declared settings whose value differs from the stored one. */
    private static void store(String id, List<Setting<?>> settings, boolean reload) {
        JsonObject entry = entry(id);
        Map<String, String> stored = ModuleSettingsStore.read(entry);
        Map<String, String> changed = new LinkedHashMap<>();
        for (Setting<?> setting : settings) {
            JsonObject definition = definition(entry, setting.id());
            if (definition == null) continue;
            String value = SettingValues.normalize(definition, text(setting.save()));
            if (!value.equals(stored.get(setting.id()))) changed.put(setting.id(), value);
        }
        if (changed.isEmpty()) return;
        try {
            ModulePages.mergeSettings(id, changed, reload);
        } catch (IOException failure) {
            LoggerFactory.getLogger("BellevoLoader").error("Could not store the settings of {}", id, failure);
        }
    }

    private static String normalized(String module, String setting, JsonElement value) {
        JsonObject definition = definition(entry(module), setting);
        return definition == null ? text(value) : SettingValues.normalize(definition, text(value));
    }

    private static String text(JsonElement value) {
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static JsonObject entry(String id) {
        for (JsonElement value : MenuState.catalog)
            if (value.getAsJsonObject().get("id").getAsString().equals(id)) return value.getAsJsonObject();
        throw new IllegalArgumentException("Unknown module " + id);
    }

    private static JsonObject definition(JsonObject entry, String setting) {
        if (entry.has("settingDefinitions")) for (JsonElement value : entry.getAsJsonArray("settingDefinitions"))
            if (value.getAsJsonObject().get("id").getAsString().equals(setting)) return value.getAsJsonObject();
        return null;
    }

    /** A setting made from its catalog definition. */
    private static Setting<?> create(JsonObject definition) {
        String id = definition.get("id").getAsString();
        String name = definition.get("name").getAsString();
        String description = definition.has("description") ? definition.get("description").getAsString() : null;
        JsonElement fallback = definition.get("default");
        return switch (definition.get("kind").getAsString()) {
            case "BooleanSetting" -> new BooleanSetting(id, name, description, fallback.getAsBoolean());
            case "NumberSetting" -> new NumberSetting(id, name, description, fallback.getAsDouble(),
                    definition.get("min").getAsDouble(), definition.get("max").getAsDouble(),
                    definition.has("step") ? definition.get("step").getAsDouble() : 0,
                    definition.has("format") ? NumberSetting.NumberFormat.valueOf(definition.get("format").getAsString()) : NumberSetting.NumberFormat.DECIMAL);
            case "ModeSetting" -> new ModeSetting(id, name, description, fallback.getAsString(),
                    definition.getAsJsonArray("choices").asList().stream().map(JsonElement::getAsString).toList());
            case "ColorSetting" -> {
                boolean accent = fallback.getAsString().equals("accent");
                String color = (accent ? definition.get("designColor") : fallback).getAsString().replace("#", "");
                yield new ColorSetting(id, name, description, (int) Long.parseLong(color, 16) | (color.length() == 6 ? 0xFF000000 : 0),
                        definition.has("alpha") && definition.get("alpha").getAsBoolean(),
                        definition.has("themed") ? definition.get("themed").getAsBoolean() : accent);
            }
            case "TextSetting" -> new TextSetting(id, name, description, fallback.getAsString(),
                    definition.has("maxLength") ? definition.get("maxLength").getAsInt() : 1024);
            case "KeySetting" -> new KeybindSetting(id, name, description);
            case "PlayerListSetting" -> new NameListSetting(id, name, description);
            case "NameListSetting" -> new ReplacementListSetting(id, name, description);
            case "SelectionSetting" -> new ChoiceSetting(id, name, description, name, name, "list",
                    definition.getAsJsonArray("catalog").asList().stream().map(JsonElement::getAsJsonObject)
                            .map(choice -> new ChoiceSetting.Choice(choice.get("id").getAsString(), false, choice.get("name").getAsString(),
                                    "", 0xFFFFFF, null, () -> class_1799.field_8037)).toList(), List.of());
            default -> throw new IllegalArgumentException("Unsupported setting kind");
        };
    }

    /**
     * The view of one catalog module. Its name, description, icon, category and default come from
     * the entry; it is on while ModulePages says so and enabled while its module runs.
     */
    public static class View extends Module {
        private JsonObject entry;
        private Map<String, Integer> order = Map.of();

        public View(String id) {
            super(id, id, "", "box", Category.CLIENT);
        }

        /** Takes the entry and makes the settings it declares that the view does not hold yet. */
        void sync(JsonObject entry) {
            this.entry = entry;
            Map<String, Integer> next = new HashMap<>();
            if (entry.has("settingDefinitions")) for (JsonElement value : entry.getAsJsonArray("settingDefinitions")) {
                JsonObject definition = value.getAsJsonObject();
                String id = definition.get("id").getAsString();
                next.put(id, next.size());
                if (setting(id) == null && !(definition.has("hidden") && definition.get("hidden").getAsBoolean()))
                    add(create(definition));
            }
            order = next;
        }

        private String field(String key, String fallback) {
            return entry != null && entry.has(key) ? entry.get(key).getAsString() : fallback;
        }

        @Override public String name() { return field("name", id()); }
        @Override public String description() { return field("description", ""); }
        @Override public String icon() { return field("icon", "box"); }
        @Override public Category category() { return Category.valueOf(field("category", "CLIENT")); }

        /** In definition order; settings the catalog does not declare come last. */
        @Override public List<Setting<?>> settings() {
            List<Setting<?>> settings = new ArrayList<>(super.settings());
            settings.sort(Comparator.comparingInt(setting -> order.getOrDefault(setting.id(), Integer.MAX_VALUE)));
            return List.copyOf(settings);
        }

        @Override public boolean enabled() { return ModuleHost.moduleActive(id()); }
        @Override public boolean switchedOn() { return ModulePages.enabled(id()); }
        @Override public void setEnabled(boolean value) { ModulePages.requestEnabled(id(), value); }
        @Override public boolean toggleable() { return ModuleStateStore.toggleable(entry); }
        @Override public boolean onByDefault() { return entry.has("enabledByDefault") && entry.get("enabledByDefault").getAsBoolean(); }
        @Override public int key() { return ModuleStateStore.key(entry); }
        @Override public boolean keybindToggles() { return ModuleStateStore.keyToggles(entry); }

        @Override public void setKey(int key) {
            try {
                KeyBindings.set(id(), key);
            } catch (IOException failure) {
                throw new IllegalStateException("Module key could not be saved", failure);
            }
        }
    }

    public static final class InterfaceView extends View {
        public final ModeSetting language = mode("language", "Language", "Auto follows the game's language", "Auto", "Auto", "English", "Русский");
        public final NumberSetting scale = number("scale", "Interface size", "How big the menu and its panels are", 1, 0.8, 1.25, 0.05, PERCENT);
        public final BooleanSetting blur = bool("blur", "Background blur", "Frosted glass behind the menu; off is lighter on slow computers", true);

        public InterfaceView() { super("interface"); }
    }

    public static final class ProfileView extends View {
        public final TextSetting name = add(new TextSetting("name", "Name", "Shown on your profile instead of your account name", "", 24));
        public final BooleanSetting track = bool("track", "Profile statistics", "Count your playtime, distance and more; it never leaves your computer", true);
        public final BooleanSetting sync = bool("sync", "Show on website", "Keep your profile on the Bellevo website up to date", false);
        private final BooleanSetting photo = bool("photo", "Photo portrait", "Show your photo instead of your 3D model", true);
        public final BooleanSetting middleClick = bool("middle_click", "Middle-click friends", "Middle-click a player in game to add or remove a friend", true);

        public ProfileView() { super("profile"); }

        /** The chosen name, or the account's name while none is set. */
        public String displayName() {
            String chosen = name.get().strip();
            return chosen.isEmpty() ? class_310.method_1551().method_1548().method_1676() : chosen;
        }

        public boolean photoPortrait() { return photo.enabled(); }
    }

    public static final class SoundView extends View {
        public final BooleanSetting enabled = bool("enabled", "Interface sounds", "Soft sounds when you click, type and switch", true);

        public SoundView() { super("sound"); }
    }

    public static final class MotionView extends View {
        public final BooleanSetting reduce = bool("reduce", "Reduce motion", "Calmer: no parallax, floating or cascades", false);

        public MotionView() { super("motion"); }
    }

    public static final class HudView extends View {
        public final BooleanSetting noOverlap = bool("no_overlap", "Keep apart", "Elements push each other aside instead of overlapping", true);
        public final BooleanSetting snap = bool("snap", "Snap", "Elements snap to edges, centres and each other", true);

        public HudView() { super("hud"); }
    }

    public static final class HomeView extends View {
        public final TextSetting forest = add(new TextSetting("forest", "Forest", null, "", 64));

        public HomeView() { super("main_menu"); }
    }
}
