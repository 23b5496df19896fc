package dev.bellevo.module.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;

/** One of a fixed list of modes, stored by its name. */
public final class ModeSetting extends Setting<String> {
    private final List<String> modes;

    public ModeSetting(String id, String name, String description, String value, List<String> modes) {
        super(id, name, description, value);
        this.modes = List.copyOf(modes);
    }

    /** A name that is not one of the modes is ignored. */
    @Override
    public void set(String mode) {
        if (modes.contains(mode)) value = mode;
    }

    public List<String> modes() {
        return modes;
    }

    public int index() {
        return modes.indexOf(value);
    }

    /** Wraps around, so index() + 1 on the last mode selects the first. */
    public void select(int index) {
        set(modes.get(Math.floorMod(index, modes.size())));
    }

    public boolean is(String mode) {
        return value.equals(mode);
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    public void load(JsonElement json) {
        String mode = json.getAsString();
        if (!modes.contains(mode)) throw new IllegalArgumentException("Mode setting");
        value = mode;
    }
}
