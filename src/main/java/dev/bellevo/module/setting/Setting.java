/*
 * One named value of a module. The value starts at its default, is changed through set, and goes
 * to and from JSON through save and load; the stored forms are those SettingValues accepts for
 * the matching catalog kind, so a value written by save and read back by load is unchanged.
 * Visibility is a rule the module gives, read each time the menu lays out its rows.
 */
package dev.bellevo.module.setting;

import com.google.gson.JsonElement;

import java.util.Objects;
import java.util.function.BooleanSupplier;

public abstract class Setting<T> {
    private final String id;
    private final String name;
    private final String description;
    private final T defaultValue;
    protected T value;
    private BooleanSupplier visible = () -> true;

    protected Setting(String id, String name, String description, T value) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.defaultValue = value;
        this.value = value;
    }

    public final String id() {
        return id;
    }

    public final String name() {
        return name;
    }

    /** May be null. */
    public final String description() {
        return description;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public final T defaultValue() {
        return defaultValue;
    }

    public boolean isDefault() {
        return Objects.equals(get(), defaultValue);
    }

    public void reset() {
        set(defaultValue);
    }

    public final boolean visible() {
        return visible.getAsBoolean();
    }

    public final void visibleWhen(BooleanSupplier rule) {
        visible = rule;
    }

    public abstract JsonElement save();

    /** A value of the wrong shape throws; the setting then keeps what it had. */
    public abstract void load(JsonElement json);
}
