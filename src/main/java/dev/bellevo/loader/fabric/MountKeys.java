/*
 * Registers four key bindings in a single category through Fabric's KeyBindingHelper, and lets
 * callers poll or label them by index 0–3 in the order action, shift_up, shift_down, horn. The
 * names and default keys arrays line up by that same index.
 */
package dev.bellevo.loader.fabric;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Client key bindings for mount controls: action, shift up, shift down and horn.
 * {@code consume} reports a pending press of the given binding.
 */
public final class MountKeys {
    private static class_304[] bindings;

    private MountKeys() {}

    public static void init() {
        // Repeated calls return here, so each binding is registered only once.
        if (bindings != null) return;
        class_304.class_11900 category = class_304.class_11900.method_74698(
            class_2960.method_60655("bellevo_loader", "garage"));
        String[] names = {"action", "shift_up", "shift_down", "horn"};
        int[] keys = {GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_H};
        bindings = new class_304[4];
        for (int i = 0; i < 4; i++) {
            bindings[i] = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bellevo.mount_" + names[i], class_3675.class_307.field_1668, keys[i], category));
        }
    }

    /**
     * Returns false before init. An index outside 0–3 throws ArrayIndexOutOfBoundsException.
     */
    public static boolean consume(int index) {
        return bindings != null && bindings[index].method_1436();
    }

    /**
     * Before init this falls back to the default key labels. Afterwards it returns the binding's
     * current display text, so a rebound key is reflected.
     */
    public static String name(int index) {
        return bindings == null ? new String[]{"G", "=", "-", "H"}[index]
            : bindings[index].method_16007().getString();
    }
}
