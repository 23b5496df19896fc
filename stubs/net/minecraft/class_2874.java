// Stand-in for Minecraft's class_2874 (dimension type): members the mod calls, plain defaults.
package net.minecraft;

public class class_2874 {
    /** Whether the dimension has sky light. */
    public boolean comp_642() {
        return false;
    }

    /** Whether the dimension has a fixed time. */
    public boolean comp_5219() {
        return false;
    }
}
