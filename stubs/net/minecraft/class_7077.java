// Stand-in for Minecraft's class_7077 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_7077 {}
