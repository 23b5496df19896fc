// Stand-in for Minecraft's class_11516 (intermediary name, the empty section mesh): the instance the mod names.
package net.minecraft;

public final class class_11516 implements class_11517 {
    public static final class_11516 field_60935 = new class_11516();
}
