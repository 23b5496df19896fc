// Stand-in for Minecraft's class_12225 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_12225 {}
