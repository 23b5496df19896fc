// Stand-in for Minecraft's class_1923 (chunk position): members the mod reads, plain defaults.
package net.minecraft;

public class class_1923 {
    public int field_9181;
    public int field_9180;
}
