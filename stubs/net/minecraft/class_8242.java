// Stand-in for Minecraft's class_8242 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_8242 {}
