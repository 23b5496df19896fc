// Stand-in for Minecraft's class_1661 (player inventory): members the mod calls, plain defaults.
package net.minecraft;

public class class_1661 {
    public class_1799 method_5438(int slot) {
        return class_1799.field_8037;
    }
}
