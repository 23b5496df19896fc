// Stand-in for Minecraft's class_9909 (intermediary name, the frame graph builder): members the mod calls, plain defaults.
package net.minecraft;

public class class_9909 {
    /** Adds a pass. */
    public class_9916 method_61911(String name) {
        return new class_9916();
    }
}
