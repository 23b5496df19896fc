// Stand-in for Minecraft's class_10366 (intermediary name, a projection type): the type the mod names.
package net.minecraft;

public enum class_10366 {
    field_54954
}
