// Stand-in for Minecraft's class_1304 (equipment slot): the constants the mod uses.
package net.minecraft;

public enum class_1304 {
    field_6166,
    field_6172,
    field_6174,
    field_6169
}
