// Stand-in for Minecraft's class_12245 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_12245 {}
