// Stand-in for Minecraft's class_4608 (intermediary name, the overlay texture): the value the mod names.
package net.minecraft;

public class class_4608 {
    /** Packed default overlay: u 0, v 10. */
    public static final int field_21444 = 10 << 16;
}
