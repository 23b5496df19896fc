// Stand-in for Fabric API's KeyBindingHelper: keeps the registered key bindings, in order.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<class_304> bindings = new ArrayList<>();

    public static class_304 registerKeyBinding(class_304 binding) {
        if (bindings.contains(binding)) throw new IllegalArgumentException("Key binding is already registered");
        bindings.add(binding);
        return binding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 binding) {
        return binding.field_1655;
    }
}
