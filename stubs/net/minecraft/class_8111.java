// Stand-in for Minecraft's class_8111 (the damage type keys): the keys the mod reads, plain defaults.
package net.minecraft;

public class class_8111 {
    public static class_5321<class_8110> field_42348;
}
