// Stand-in for Minecraft's class_3489 (the item tags): the tags the mod reads, plain defaults.
package net.minecraft;

public class class_3489 {
    public static class_6862<class_1792> field_42611, field_42612, field_63257;
}
