// Stand-in for Minecraft's class_3294 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_3294 {}
