// Stand-in for Minecraft's class_9976 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_9976 {}
