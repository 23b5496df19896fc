// Stand-in for Minecraft's class_1802 (the item list): the items the mod reads, plain defaults.
package net.minecraft;

public class class_1802 {
    public static class_1792 field_8058, field_8102, field_8150, field_8187, field_8281, field_8285, field_8287,
            field_8301, field_8348, field_8367, field_8399, field_8436, field_8463, field_8634, field_8705,
            field_8786, field_8801, field_8805, field_22027, field_22028, field_22029, field_22030, field_23141,
            field_49098, field_49814;
}
