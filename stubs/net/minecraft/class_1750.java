// Stand-in for Minecraft's class_1750 (item placement context).
package net.minecraft;

public class class_1750 {}
