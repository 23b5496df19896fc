// Stand-in for Minecraft's class_3262 (intermediary name, a resource pack): members the mod calls, plain defaults.
package net.minecraft;

public interface class_3262 {}
