/*
 * Adapts a Module into a ModuleEntrypoint. Subclasses register settings through add and the typed
 * factory methods. start then loads context-supplied string values into them, marks the module
 * running, and calls onEnable, then attach, then installs a preview. enabled reflects running,
 * while switchedOn and setEnabled go through ModulePages and the key through KeyBindings with the
 * stored default. A failure during startup clears running, attempts onDisable and rethrows the
 * original error.
 */
package dev.bellevo.loader.fabric.modules;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.bellevo.gui.cards.OverlayPanel;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.api.ModuleEntrypoint;
import dev.bellevo.loader.fabric.KeyBindings;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.ReplacementListSetting;
import dev.bellevo.module.setting.Setting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for modules started through a module context, with settings loaded
 * from the context before attaching.
 */
public abstract class FabricModule extends Module implements ModuleEntrypoint {
    /**
     * Marks "no key"; start accepts it for keybind settings in addition to the 32 to 348 range.
     */
    public static final int NO_KEY = -1;

    private final String id;
    private final String name;
    /**
     * Keeps registration order, which setting and values walk; for a duplicate id, setting returns
     * the first match.
     */
    private final List<Setting<?>> settings = new ArrayList<>();
    /**
     * True only between a successful start and the close of its handle. enabled reports this, not
     * the requested switch state.
     */
    private boolean running;
    private int defaultKey = NO_KEY;

    protected FabricModule(String id, String name, String description, String icon) {
        super(id, name, description, icon, Category.RENDER);
        this.id = id;
        this.name = name;
    }

    @Override
    public final String id() {
        return id;
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final List<Setting<?>> settings() {
        // Callers get an immutable snapshot, so a setting added later does not appear in a list
        // already returned.
        return List.copyOf(settings);
    }

    @Override
    public final Setting<?> setting(String id) {
        return settings.stream().filter(setting -> setting.id().equals(id)).findFirst().orElse(null);
    }

    @Override
    public final boolean enabled() {
        return running;
    }

    @Override
    public final boolean switchedOn() {
        return ModulePages.enabled(id);
    }

    @Override
    public final void setEnabled(boolean value) {
        ModulePages.requestEnabled(id, value);
    }

    /**
     * Current setting values by id; primitives as their string form, anything
     * else as JSON text.
     */
    public final Map<String, String> values() {
        var values = new LinkedHashMap<String, String>();
        for (var setting : settings) {
            var json = setting.save();
            // For example, a boolean that saves as true is stored as "true", while a JSON array is
            // stored as its full text.
            values.put(setting.id(), json.isJsonPrimitive() ? json.getAsString() : json.toString());
        }
        return Map.copyOf(values);
    }

    @Override
    public final int key() {
        // defaultKey only feeds the fallback passed to KeyBindings.moduleKey; the returned key is
        // decided there.
        return KeyBindings.moduleKey(id, defaultKey);
    }

    @Override
    public final void setKey(int key) {
        defaultKey = key;
    }

    @Override
    protected final void enabledByDefault() {
    }

    /**
     * Sections are ignored here; returning this keeps chained calls from subclasses working.
     */
    @Override
    protected final FabricModule section(String title) {
        return this;
    }

    @Override
    public boolean keybindToggles() {
        return true;
    }

    @Override
    public OverlayPanel studio() {
        return null;
    }

    @Override
    public final AutoCloseable start(ModuleContext context) throws Exception {
        // A second start while running fails, so an instance can only be started again after its
        // handle is closed.
        if (running) {
            throw new IllegalStateException("Module already started");
        }
        for (var setting : settings) {
            var raw = context.settings().get(setting.id());
            // Settings with no value in the context keep their current value.
            if (raw == null) {
                continue;
            }
            if (setting instanceof BooleanSetting) {
                if (!raw.equals("true") && !raw.equals("false")) {
                    throw new IllegalArgumentException("Invalid game setting boolean");
                }
                setting.load(new JsonPrimitive(Boolean.parseBoolean(raw)));
            } else if (setting instanceof NumberSetting) {
                // parseDouble accepts "NaN" and "Infinity", which are refused next; malformed text
                // throws NumberFormatException.
                var value = Double.parseDouble(raw);
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("Invalid game setting number");
                }
                setting.load(new JsonPrimitive(value));
            } else if (setting instanceof KeybindSetting) {
                var value = Integer.parseInt(raw);
                // For example, "-1" and "65" pass, while "31" and "349" throw.
                if (value != NO_KEY && (value < 32 || value > 348)) {
                    throw new IllegalArgumentException("Invalid game key setting");
                }
                setting.load(new JsonPrimitive(value));
            } else if (setting instanceof ReplacementListSetting) {
                // Length is checked before parsing, so oversized text is refused without building
                // a JSON tree. Arrays of more than 256 elements are refused after parsing.
                if (raw.length() > 32768) {
                    throw new IllegalArgumentException("Game name list is too long");
                }
                var value = JsonParser.parseString(raw);
                if (!value.isJsonArray() || value.getAsJsonArray().size() > 256) {
                    throw new IllegalArgumentException("Invalid game name list");
                }
                setting.load(value);
            } else {
                // Mode, colour and any other setting type receive the raw string as a JSON string
                // primitive.
                setting.load(new JsonPrimitive(raw));
            }
        }
        // Set before onEnable, so enabled already reports true inside onEnable, attach and preview
        // setup.
        running = true;
        try {
            onEnable();
            attach(context);
            context.own(PreviewHost.install(this, createPreview()));
        } catch (Exception | LinkageError | AssertionError failure) {
            running = false;
            try {
                onDisable();
            } catch (Exception | LinkageError | AssertionError cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        // Closing twice calls onDisable only once, because running is checked and cleared first.
        return () -> {
            if (!running) {
                return;
            }
            running = false;
            onDisable();
        };
    }

    protected abstract void attach(ModuleContext context) throws Exception;

    protected dev.bellevo.loader.fabric.PreviewHost.PreviewWidget createPreview() {
        return null;
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    protected <S extends Setting<?>> S add(S setting) {
        settings.add(setting);
        return setting;
    }

    public final <S extends Setting<?>> S registerSetting(S setting) {
        return add(setting);
    }

    @Override
    public final BooleanSetting bool(String id, String name, String description, boolean value) {
        return add(new BooleanSetting(id, name, description, value));
    }

    @Override
    public final NumberSetting number(
            String id,
            String name,
            String description,
            double value,
            double min,
            double max,
            double step,
            NumberSetting.NumberFormat format
    ) {
        return add(new NumberSetting(id, name, description, value, min, max, step, format));
    }

    @Override
    public final ModeSetting mode(String id, String name, String description, String value, String... options) {
        return add(new ModeSetting(id, name, description, value, List.of(options)));
    }

    @Override
    public final ColorSetting color(String id, String name, String description, int value, boolean alpha) {
        return add(new ColorSetting(id, name, description, value, alpha));
    }

    @Override
    public final KeybindSetting keybind(String id, String name, String description) {
        return add(new KeybindSetting(id, name, description));
    }
}
