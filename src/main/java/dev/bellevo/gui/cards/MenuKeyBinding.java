/*
 * Static pass-through to KeyBindings for the menu key, so card code can read and rebind it without
 * calling the loader directly.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.loader.fabric.KeyBindings;

/**
 * The menu key's current binding, read and written through the loader's key bindings.
 */
public final class MenuKeyBinding {

    private MenuKeyBinding() {
    }

    /** The bound GLFW key code. */
    public static int key() {
        return KeyBindings.menuKey();
    }

    /** Rebinds the key. */
    public static void setKey(int key) {
        KeyBindings.setMenuKey(key);
    }
}
