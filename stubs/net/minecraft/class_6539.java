// Stand-in for Minecraft's class_6539 (biome colour resolver).
package net.minecraft;

public interface class_6539 {}
