// Stand-in for Minecraft's class_1944 (light layer): the constants the mod uses.
package net.minecraft;

public enum class_1944 {
    field_9284,
    field_9282
}
