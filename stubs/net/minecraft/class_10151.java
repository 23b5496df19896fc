// Stand-in for Minecraft's class_10151 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_10151 {}
