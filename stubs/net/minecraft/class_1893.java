// Stand-in for Minecraft's class_1893 (the enchantment keys): the keys the mod reads, plain defaults.
package net.minecraft;

public class class_1893 {
    public static class_5321<?> field_9107;
}
