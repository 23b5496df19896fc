// Stand-in for Minecraft's class_1735 (inventory slot): members the mod reads, plain defaults.
package net.minecraft;

public class class_1735 {
    public int field_7874;
}
