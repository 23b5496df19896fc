// Stand-in for Minecraft's class_3417 (the sound events): the events the mod reads, plain defaults.
package net.minecraft;

public class class_3417 {
    public static class_6880<class_3414> field_14581;
    public static class_3414 field_14596, field_14819, field_14873, field_26980, field_28558, field_33433, field_42559;
}
