/*
 * Lets a module entrypoint keep a list of settings and fill them from stored string values before
 * it starts. Subclasses register settings through bool, number or add, normally from their
 * constructor or field initialisers, because start only loads settings already in the list. start
 * reads each setting's id from the context, checks and converts the value by setting kind, loads
 * it, and then hands control to the subclass's apply. A bad value throws before apply runs, so the
 * module never starts half-configured.
 */
package dev.bellevo.loader.fabric.base;

import com.google.gson.JsonPrimitive;

import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.Setting;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.api.ModuleEntrypoint;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsModule implements ModuleEntrypoint {
    /**
     * Settings are loaded in the order they were registered; the same setting added twice is
     * loaded twice.
     */
    private final List<Setting<?>> settings = new ArrayList<>();

    protected SettingsModule(String id, String name, String description, String visual) {
    }

    @Override
    public final AutoCloseable start(ModuleContext context) throws Exception {
        for (Setting<?> setting : settings) {
            String value = context.settings().get(setting.id());
            // A missing id keeps the setting's current value, which is its default unless
            // something loaded it earlier.
            if (value == null) continue;
            if (setting instanceof BooleanSetting) {
                // Only the exact lowercase "true" or "false" passes: "TRUE" or " true" throws
                // here, which ends start.
                if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Invalid preference boolean");
                setting.load(new JsonPrimitive(Boolean.parseBoolean(value)));
            } else if (setting instanceof NumberSetting) {
                // Non-numeric text makes parseDouble throw NumberFormatException; "NaN" and
                // "Infinity" parse but fail the finite check below.
                double number = Double.parseDouble(value);
                if (!Double.isFinite(number)) throw new IllegalArgumentException("Invalid preference number");
                setting.load(new JsonPrimitive(number));
            } else {
                // Any other setting kind gets the raw string, and the setting's own load decides
                // how to read it.
                setting.load(new JsonPrimitive(value));
            }
        }
        // Reached only after every stored value loaded without throwing.
        return apply(context);
    }

    protected abstract AutoCloseable apply(ModuleContext context) throws Exception;

    /**
     * Returns the same instance so a subclass can keep a typed field, for example BooleanSetting
     * enabled = bool(...).
     */
    protected <S extends Setting<?>> S add(S setting) {
        settings.add(setting);
        return setting;
    }

    protected BooleanSetting bool(String id, String name, String description, boolean defaultValue) {
        return add(new BooleanSetting(id, name, description, defaultValue));
    }

    protected NumberSetting number(String id, String name, String description, double value, double min, double max, double step, NumberSetting.NumberFormat format) {
        return add(new NumberSetting(id, name, description, value, min, max, step, format));
    }
}
