// Stand-in for Minecraft's class_1088 (model baker): the sprite ids the mod reads, plain defaults.
package net.minecraft;

public class class_1088 {
    public static class_4730 field_5397, field_5370;
}
