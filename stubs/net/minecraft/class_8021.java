// Stand-in for Minecraft's class_8021 (widget).
package net.minecraft;

public interface class_8021 {}
