// Stand-in for Minecraft's class_5892 (the death message packet): members the mod calls, plain defaults.
package net.minecraft;

public record class_5892(int comp_2275) {}
