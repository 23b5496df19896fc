// Stand-in for Minecraft's class_2394 (particle options).
package net.minecraft;

public interface class_2394 {}
