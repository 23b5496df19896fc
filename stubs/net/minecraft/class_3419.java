// Stand-in for Minecraft's class_3419 (sound category): the constants the mod uses.
package net.minecraft;

public enum class_3419 {
    field_15248
}
