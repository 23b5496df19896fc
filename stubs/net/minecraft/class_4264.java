// Stand-in for Minecraft's class_4264 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_4264 {}
