// Stand-in for Minecraft's class_811 (intermediary name, an item display context): the context the mod names.
package net.minecraft;

public enum class_811 {
    field_4317
}
