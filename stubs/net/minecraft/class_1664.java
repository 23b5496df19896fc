// Stand-in for Minecraft's class_1664 (player model part): the constants the mod uses.
package net.minecraft;

public enum class_1664 {
    field_7568,
    field_7570
}
