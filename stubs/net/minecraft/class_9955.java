// Stand-in for Minecraft's class_9955 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_9955 {}
