// Stand-in for Minecraft's class_3620 (map colour): members the mod reads, plain defaults.
package net.minecraft;

public class class_3620 {
    public static final class_3620 field_16008 = new class_3620();
    public int field_16011;
}
