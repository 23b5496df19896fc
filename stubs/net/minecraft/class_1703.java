// Stand-in for Minecraft's class_1703 (screen handler): members the mod reads, plain defaults.
package net.minecraft;

public class class_1703 {
    public int field_7763;
}
