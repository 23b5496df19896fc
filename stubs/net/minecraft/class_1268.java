// Stand-in for Minecraft's class_1268 (hand): the constants the mod uses.
package net.minecraft;

public enum class_1268 {
    field_5808,
    field_5810
}
