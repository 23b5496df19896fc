// Stand-in for Minecraft's class_1656 (player abilities): members the mod reads, plain defaults.
package net.minecraft;

public class class_1656 {
    public boolean field_7479;
}
