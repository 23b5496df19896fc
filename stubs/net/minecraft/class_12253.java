// Stand-in for Minecraft's class_12253 (intermediary name, a mipmap strategy): the value the mod names.
package net.minecraft;

public enum class_12253 {
    field_64076
}
