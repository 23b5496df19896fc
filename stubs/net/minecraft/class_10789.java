// Stand-in for Minecraft's class_10789 (intermediary name, a uniform type): the type the mod names.
package net.minecraft;

public enum class_10789 {
    field_60031
}
