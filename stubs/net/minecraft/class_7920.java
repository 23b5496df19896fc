// Stand-in for Minecraft's class_7920 (intermediary name, the player model type): members the mod calls, plain defaults.
package net.minecraft;

public enum class_7920 {
    field_41122,
    field_41123
}
