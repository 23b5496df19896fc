// Stand-in for Minecraft's class_2248 (block): members the mod calls, plain defaults.
package net.minecraft;

public class class_2248 {
    public static boolean method_9501(class_265 shape, class_2350 side) {
        return false;
    }

    public class_2680 method_9564() {
        return null;
    }
}
