// Stand-in for Minecraft's class_773 (intermediary name, the block models): members the mod calls, plain defaults.
// Not named in the mod's code (reached through class_1092.method_4743), so this file was added with class_1092.
package net.minecraft;

public class class_773 {
    public class_1087 method_3335(class_2680 state) {
        return null;
    }
}
