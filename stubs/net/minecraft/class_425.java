// Stand-in for Minecraft's class_425 (intermediary name, the splash overlay): members the mod calls, plain defaults.
package net.minecraft;

public class class_425 extends class_4071 {}
