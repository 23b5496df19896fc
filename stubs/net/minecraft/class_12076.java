// Stand-in for Minecraft's class_12076 (intermediary name, the sky render state): plain field holder with the fields the mod reads and writes.
package net.minecraft;

public class class_12076 {
    public int field_63097;
}
