// Stand-in for Minecraft's class_5636 (camera submersion type): the constants the mod uses.
package net.minecraft;

public enum class_5636 {
    field_27888
}
