// Stand-in for Minecraft's class_12206 (intermediary name, a key for an environment value): the key the mod names.
package net.minecraft;

public final class class_12206<T> {
    public static final class_12206<Float> field_64340 = new class_12206<>();
}
