// Stand-in for Minecraft's class_9960 (intermediary name, the frame's target handles): plain field holder with the fields the mod reads and writes.
package net.minecraft;

public class class_9960 {
    public class_9925<class_276> field_53091;
    public class_9925<class_276> field_53094;
}
