// Stand-in for Minecraft's class_11683 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_11683 {
    /** Crumbling overlay. */
    public static class class_11792 {}
}
