// Stand-in for Minecraft's class_1713 (slot click action).
package net.minecraft;

public enum class_1713 {}
