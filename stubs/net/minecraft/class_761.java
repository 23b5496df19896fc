// Stand-in for Minecraft's class_761 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_761 {}
