/*
 * A module as the menu, configs and HUD see it: an id, a name, a description, an icon-font glyph,
 * a category and an ordered list of settings. Settings are made through the factories (or add) in
 * declaration order; a section title given before a setting heads it in the settings panel, and
 * an internal setting is kept and stored but never shown. The on state and key here are plain
 * fields; FabricModule and the menu's views route them to the module host and its stores.
 */
package dev.bellevo.module;

import dev.bellevo.gui.cards.OverlayPanel;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Module {
    private final String id;
    private final String name;
    private final String description;
    private final String icon;
    private final Category category;
    private final List<Setting<?>> settings = new ArrayList<>();
    /** The section title that heads a setting, keyed by that setting. */
    private final Map<Setting<?>, String> sections = new HashMap<>();
    private String pendingSection;
    private boolean enabled;
    private int key = -1;

    protected Module(String id, String name, String description, String icon, Category category) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.category = category;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public String icon() {
        return icon;
    }

    public Category category() {
        return category;
    }

    public List<Setting<?>> settings() {
        return List.copyOf(settings);
    }

    /** Null when the module declares no setting with that id. */
    public Setting<?> setting(String id) {
        return settings.stream().filter(setting -> setting.id().equals(id)).findFirst().orElse(null);
    }

    /** Whether the module runs now. */
    public boolean enabled() {
        return enabled;
    }

    /** Whether the module is switched on, which may run ahead of enabled while it loads. */
    public boolean switchedOn() {
        return enabled();
    }

    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable();
        else onDisable();
    }

    public void toggle() {
        setEnabled(!switchedOn());
    }

    /** Whether the module can be switched at all; pages that only hold settings cannot. */
    public boolean toggleable() {
        return true;
    }

    /** The catalog entry holds the default (see MenuViews.View). */
    public boolean onByDefault() {
        return false;
    }

    protected void enabledByDefault() {
    }

    /** -1 when unbound. */
    public int key() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    /** Whether the key toggles the module (a keybind) or only triggers its action. */
    public boolean keybindToggles() {
        return true;
    }

    /** The module's own studio beside its settings panel, or null. */
    public OverlayPanel studio() {
        return null;
    }

    /** The title that heads the next setting added. */
    protected Module section(String title) {
        pendingSection = title;
        return this;
    }

    /** The section title shown above this setting, or null when it continues the section before. */
    public String sectionBefore(Setting<?> setting) {
        return sections.get(setting);
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    protected <S extends Setting<?>> S add(S setting) {
        settings.add(setting);
        if (pendingSection != null) {
            sections.put(setting, pendingSection);
            pendingSection = null;
        }
        return setting;
    }

    /** Adds a setting that is stored with the others but never shown. */
    public <S extends Setting<?>> S internal(S setting) {
        add(setting).visibleWhen(() -> false);
        return setting;
    }

    public BooleanSetting bool(String id, String name, String description, boolean value) {
        return add(new BooleanSetting(id, name, description, value));
    }

    public NumberSetting number(String id, String name, String description, double value, double min, double max,
            double step, NumberSetting.NumberFormat format) {
        return add(new NumberSetting(id, name, description, value, min, max, step, format));
    }

    public ModeSetting mode(String id, String name, String description, String value, String... options) {
        return add(new ModeSetting(id, name, description, value, List.of(options)));
    }

    public ColorSetting color(String id, String name, String description, int value, boolean alpha) {
        return add(new ColorSetting(id, name, description, value, alpha));
    }

    public KeybindSetting keybind(String id, String name, String description) {
        return add(new KeybindSetting(id, name, description));
    }
}
