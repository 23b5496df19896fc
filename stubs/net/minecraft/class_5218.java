// Stand-in for Minecraft's class_5218 (world save path): the values the mod reads.
package net.minecraft;

public class class_5218 {
    public static final class_5218 field_24188 = new class_5218();
}
