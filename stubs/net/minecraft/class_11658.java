// Stand-in for Minecraft's class_11658 (intermediary name, the level render state): plain field holder with the fields the mod reads.
package net.minecraft;

public class class_11658 {
    public final class_12075 field_63082 = new class_12075();
    public class_12074 field_63083;
}
