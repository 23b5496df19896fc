// Stand-in for Minecraft's class_11791 (intermediary name, a moving block render state): plain field holder with the fields the mod sets.
package net.minecraft;

public class class_11791 {
    public class_2338 field_62245;
    public class_2338 field_62246;
    public class_2680 field_62247;
    public class_6880<?> field_62248;
    public class_1920 field_62249;
}
