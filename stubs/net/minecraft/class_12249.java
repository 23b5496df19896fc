// Stand-in for Minecraft's class_12249 (intermediary name, the render layer factories): members the mod calls, plain defaults.
package net.minecraft;

public class class_12249 {
    /** Entity cutout layer for a texture. */
    public static class_1921 method_75982(class_2960 texture) {
        return new class_1921();
    }

    /** Entity translucent layer for a texture. */
    public static class_1921 method_75998(class_2960 texture) {
        return new class_1921();
    }

    /** Emissive layer for a texture. */
    public static class_1921 method_76014(class_2960 texture) {
        return new class_1921();
    }
}
