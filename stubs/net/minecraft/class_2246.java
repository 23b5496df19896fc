// Stand-in for Minecraft's class_2246 (the block list): the blocks the mod reads.
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = new class_2248();
    public static final class_2248 field_9988 = new class_2248();
    public static final class_2248 field_10340 = new class_2248();
    public static final class_2248 field_10539 = new class_2248();
}
