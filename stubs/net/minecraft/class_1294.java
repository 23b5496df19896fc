// Stand-in for Minecraft's class_1294 (the status effects): the entries the mod reads, plain defaults.
package net.minecraft;

public class class_1294 {
    public static class_6880<?> field_5915;
}
