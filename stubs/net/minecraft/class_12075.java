// Stand-in for Minecraft's class_12075 (intermediary name, the camera render state): plain field holder with the fields the mod reads.
package net.minecraft;

public class class_12075 {
    public class_243 field_63078;
}
