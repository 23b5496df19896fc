// Stand-in for Minecraft's class_11697 (intermediary name, the atlas manager): members the mod calls, plain defaults.
package net.minecraft;

public class class_11697 {
    /** The sprite for a sprite id. */
    public class_1058 method_73030(class_4730 sprite) {
        return null;
    }

    /** The atlas for an atlas id. */
    public class_1059 method_73025(class_2960 atlas) {
        return null;
    }
}
