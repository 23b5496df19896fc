// Stand-in for Minecraft's class_303 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_303 {
    public static class class_7590 {}
}
