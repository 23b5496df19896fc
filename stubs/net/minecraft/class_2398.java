// Stand-in for Minecraft's class_2398 (the particle types): the types the mod reads, plain defaults.
package net.minecraft;

public class class_2398 {
    public static class_2394 field_11204, field_11207, field_11251, field_27783;
}
