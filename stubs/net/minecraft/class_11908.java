// Stand-in for Minecraft's class_11908 (intermediary name, a key input: key, scancode, modifiers): members the mod calls, plain defaults.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
    public boolean method_74239() {
        return (comp_4797 & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean method_74240() {
        return (comp_4797 & GLFW.GLFW_MOD_CONTROL) != 0;
    }
}
